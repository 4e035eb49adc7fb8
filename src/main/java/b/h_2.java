package b;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** kotlin.collections.CollectionsKt under short names. */
public final class h_2 {
    private h_2() {
    }

    /** distinct */
    public static <T> List<T> D(Iterable<T> items) {
        return CollectionsKt.distinct(items);
    }

    /** K = joinToString(separator, prefix, postfix, transform); a set bit of mask (2, 4, 32) leaves that argument at its default. */
    public static String K(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    /** lastOrNull */
    public static <T> T M(List<T> items) {
        return CollectionsKt.lastOrNull(items);
    }

    /** plus(element) */
    public static <T> List<T> O(Collection<T> items, T element) {
        return CollectionsKt.plus(items, element);
    }

    /** sortedWith */
    public static <T> List<T> Q(Iterable<T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** take */
    public static <T> List<T> R(Iterable<T> items, int n) {
        return CollectionsKt.take(items, n);
    }

    /** takeLast */
    public static <T> List<T> S(List<T> items, int n) {
        return CollectionsKt.takeLast(items, n);
    }

    /** toSet */
    public static <T> Set<T> V(Iterable<T> items) {
        return CollectionsKt.toSet(items);
    }
}
