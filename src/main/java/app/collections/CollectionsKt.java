package app.collections;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault (also B), default 10. */
public final class CollectionsKt {
    private CollectionsKt() {
    }

    public static int B(Iterable<?> items) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    public static int collectionSizeOrDefault(Iterable<?> items) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
