package app.ranges;

import kotlin.collections.IntIterator;

/** A kotlin.ranges.IntProgressionIterator whose hasNext is a field. */
public final class IntProgressionIterator {
    private final IntIterator iterator;
    public boolean hasNext;

    public IntProgressionIterator(IntIterator iterator) {
        this.iterator = iterator;
        this.hasNext = iterator.hasNext();
    }

    public int next() {
        int value = iterator.nextInt();
        hasNext = iterator.hasNext();
        return value;
    }
}
