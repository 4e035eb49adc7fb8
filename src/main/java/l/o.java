package l;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: A = endsWith, F = replace, G = startsWith. */
public final class o {
    private o() {
    }

    public static boolean A(String s, String suffix) {
        return StringsKt.endsWith(s, suffix, false);
    }

    public static String F(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    public static boolean G(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }
}
