package j;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntProgression: a_3 is first, b is last. */
public class a_2 implements Iterable<Integer> {
    private final IntProgression progression;
    public final int a_3;
    public final int b;

    public a_2(IntProgression progression) {
        this.progression = progression;
        this.a_3 = progression.getFirst();
        this.b = progression.getLast();
    }

    @Override
    public b_2 iterator() {
        return new b_2(progression.iterator());
    }
}
