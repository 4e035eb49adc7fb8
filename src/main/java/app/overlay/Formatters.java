package app.overlay;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * joinToString transforms: ENTRY gives a map entry as "key:value" (the live poller's ?have=),
 * JSON_MEMBER a pair as a JSON member "name":value (BleProtocol), HEX_BYTE a byte as two hex digits.
 */
public final class Formatters extends Lambda implements Function1 {
    public static final Formatters ENTRY = new Formatters(0);
    public static final Formatters JSON_MEMBER = new Formatters(1);
    public static final HexFormatter HEX_BYTE = HexFormatter.UNSIGNED_BYTE;

    public final int kind;

    public Formatters(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        if (this.kind == 0) {
            Map.Entry entry = (Map.Entry) value;
            return entry.getKey() + ":" + entry.getValue();
        }
        Pair pair = (Pair) value;
        Object second = pair.getSecond();
        return BleProtocol.escapeJson(String.valueOf(pair.getFirst())) + ":"
                + (second instanceof String ? BleProtocol.escapeJson((String) second) : String.valueOf(second));
    }
}
