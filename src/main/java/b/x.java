package b;

import java.util.LinkedHashSet;
import java.util.Set;
import kotlin.collections.SetsKt;

/** kotlin.collections.SetsKt: v = plus(elements), w = setOf(vararg). */
public final class x {
    private x() {
    }

    public static <T> LinkedHashSet<T> v(Set<? extends T> set, Iterable<? extends T> elements) {
        return (LinkedHashSet<T>) SetsKt.plus(set, elements);
    }

    @SafeVarargs
    public static <T> Set<T> w(T... elements) {
        return SetsKt.setOf(elements);
    }
}
