/*
 * Orders IndexedValue entries wrapping JsonValue objects by the number stored under key. Entries
 * whose value is missing or null sort after those that have one. Present values compare as
 * doubles. Ties, and pairs of missing entries, fall back to the original index, which keeps the
 * ordering stable.
 */
package app.overlay;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

public final class PriorityComparator implements Comparator {
    public final String key;

    public PriorityComparator(String str) {
        this.key = str;
    }

    @Override
    public final int compare(Object first, Object second) {
        kotlin.collections.IndexedValue left = (kotlin.collections.IndexedValue) first;
        kotlin.collections.IndexedValue right = (kotlin.collections.IndexedValue) second;
        String str = this.key;
        Intrinsics.checkNotNullParameter(str, "$ob");
        JsonValue leftValue = ((JsonValue) left.getValue()).get(str);
        JsonValue rightValue = ((JsonValue) right.getValue()).get(str);
        boolean missing = true;
        // An entry counts as missing when isNotNull() is false or its value field is null.
        if (leftValue.isNotNull() && leftValue.value != null) {
            missing = false;
        }
        boolean leftMissing = missing;
        // entries with a value come first, ordered by that value, then by index
        if (missing != ((!rightValue.isNotNull() || rightValue.value == null) ? true : false)) {
            if (leftMissing) {
                return 1;
            }
            return -1;
        }
        int leftIndex = left.getIndex();
        int rightIndex = right.getIndex();
        if (leftMissing) {
            return leftIndex - rightIndex;
        }
        // Example: both values 3.0 at indexes 2 and 0 compare as 0 here, so the result is 2 - 0 =
        // 2 and the entry from index 0 sorts first.
        int result = Double.compare(leftValue.asDouble(0.0d), rightValue.asDouble(0.0d));
        if (result != 0) {
            return result;
        }
        return leftIndex - rightIndex;
    }
}
