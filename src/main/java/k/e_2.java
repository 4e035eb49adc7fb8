package k;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** kotlin.sequences.SequencesKt: v = filter. */
public final class e_2 {
    private e_2() {
    }

    public static <T> Sequence<T> v(Sequence<T> sequence, Function1<? super T, Boolean> predicate) {
        return SequencesKt.filter(sequence, predicate);
    }
}
