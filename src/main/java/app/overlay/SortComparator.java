/*
 * One comparator whose kind selects the ordering. Kind 0 sorts ScanEntry by score, highest first.
 * Kind 1 sorts map entries by string key ascending. Kinds 2 and 3 sort pairs by their Float first
 * value, highest first. Kind 4 and any other value sort TransitDeparture by departureEpoch,
 * earliest first.
 */
package app.overlay;

import java.util.Comparator;
import java.util.Map;
import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Arguments are swapped (right before left) to reverse the order; cases 2 and 3 do
                // the same.
                return ComparisonsKt.compareValues(((ScanEntry) right).score, ((ScanEntry) left).score);
            case 1:
                return ComparisonsKt.compareValues((String) ((Map.Entry) left).getKey(), (String) ((Map.Entry) right).getKey());
            case 2:
                return ComparisonsKt.compareValues((Float) ((Pair) right).getFirst(), (Float) ((Pair) left).getFirst());
            case 3:
                return ComparisonsKt.compareValues((Float) ((Pair) right).getFirst(), (Float) ((Pair) left).getFirst());
            case 4:
                return ComparisonsKt.compareValues(((TransitDeparture) left).departureEpoch, ((TransitDeparture) right).departureEpoch);
            default:
                return ComparisonsKt.compareValues(((TransitDeparture) left).departureEpoch, ((TransitDeparture) right).departureEpoch);
        }
    }
}
