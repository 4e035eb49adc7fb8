package j;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntProgression from first, last and step. */
public final class c extends a_2 {
    public c(int first, int last, int step) {
        super(IntProgression.Companion.fromClosedRange(first, last, step));
    }

    public c(IntProgression progression) {
        super(progression);
    }
}
