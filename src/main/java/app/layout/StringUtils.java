package app.layout;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: trim, and shortVersion = substringBefore(delimiter). */
public final class StringUtils {
    private StringUtils() {
    }

    public static String shortVersion(String s, char delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    public static CharSequence trim(String s) {
        return StringsKt.trim((CharSequence) s);
    }
}
