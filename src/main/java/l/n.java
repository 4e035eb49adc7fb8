package l;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: x = toIntOrNull, y = toLongOrNull. */
public final class n {
    private n() {
    }

    public static Integer x(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static Long y(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
