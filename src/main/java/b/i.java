package b;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt: x = listOf(vararg), z = throwIndexOverflow. */
public final class i {
    private i() {
    }

    @SafeVarargs
    public static <T> List<T> x(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static void z() {
        CollectionsKt.throwIndexOverflow();
    }
}
