package l;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: v = toDoubleOrNull. */
public final class m_2 {
    private m_2() {
    }

    public static Double v(String s) {
        return StringsKt.toDoubleOrNull(s);
    }
}
