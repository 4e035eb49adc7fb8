package b;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** kotlin.collections.EmptyList: a is emptyList(). */
public final class r {
    public static final List a = CollectionsKt.emptyList();

    private r() {
    }
}
