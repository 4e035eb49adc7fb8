package app.ranges;

/** A kotlin.ranges.IntRange read through the fields first and last. */
public final class IntRange {
    private final kotlin.ranges.IntRange range;
    public final int first;
    public final int last;

    public IntRange(kotlin.ranges.IntRange range) {
        this.range = range;
        this.first = range.getFirst();
        this.last = range.getLast();
    }

    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(range.iterator());
    }
}
