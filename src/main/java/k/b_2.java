package k;

import java.util.Iterator;
import kotlin.sequences.Sequence;

/** The iterator of a filtered kotlin.sequences.Sequence. */
public final class b_2 implements Iterator<Object> {
    private final Iterator<?> iterator;

    public b_2(Sequence<?> sequence) {
        this.iterator = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
