/*
 * Small static helpers: an anchored pattern for exactly 24 lowercase hex digits, a comma-joined
 * key from a box's four bounds, and an inclusive threshold test.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;


public abstract class SessionUtils {
    public static final Regex objectIdPattern = new Regex("^[0-9a-f]{24}$");

    public static String formatKey(Box f) {
        Intrinsics.checkNotNullParameter(f, "f");
        StringBuilder sb = new StringBuilder();
        sb.append(f.left);
        sb.append(',');
        sb.append(f.top);
        sb.append(',');
        sb.append(f.width);
        sb.append(',');
        sb.append(f.height);
        return sb.toString();
    }

    /**
     * Inclusive: equal values pass.
     */
    public static boolean isAtLeast(long value, long threshold) {
        return value >= threshold;
    }
}
