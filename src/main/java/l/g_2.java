package l;

import java.util.List;
import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under short names. */
public final class g_2 {
    private g_2() {
    }

    /** contains(other, ignoreCase) */
    public static boolean H(String s, String other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    /** contains(char) */
    public static boolean I(String s, char c) {
        return StringsKt.contains(s, c, false);
    }

    /** indexOf(char) */
    public static int O(String s, char c) {
        return StringsKt.indexOf(s, c, 0, false);
    }

    /** removeSuffix */
    public static String R(String s, String suffix) {
        return StringsKt.removeSuffix(s, suffix);
    }

    /** requireNonNegativeLimit (split limit check) */
    public static void S(int limit) {
        StringsKt.requireNonNegativeLimit(limit);
    }

    /** split(vararg delimiters) */
    public static List<String> T(String s, char[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    /** take(n) */
    public static String W(String s, int n) {
        return StringsKt.take(s, n);
    }

    /** trim() */
    public static CharSequence X(String s) {
        return StringsKt.trim((CharSequence) s);
    }

    /** trimEnd(vararg chars) */
    public static String Z(String s, char c) {
        return StringsKt.trimEnd(s, new char[]{c});
    }
}
