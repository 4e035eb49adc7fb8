package app.overlay;

import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

/**
 * Kind 0 turns a map entry into a key:value member. Other kinds turn an (id, status, result)
 * triple into one object.
 */
public final class JsonEncoder extends Lambda implements Function1 {
    public final int kind;
    public final CommandProcessor owner;

    public JsonEncoder(CommandProcessor commandProcessor, int kind) {
        super(1);
        this.kind = kind;
        this.owner = commandProcessor;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Map.Entry it = (Map.Entry) obj;
                // A null entry, key or value fails these checks and throws.
                Intrinsics.checkNotNullParameter(it, "it");
                Object key = it.getKey();
                Intrinsics.checkNotNullExpressionValue(key, "<get-key>(...)");
                String qKey = CommandProcessor.quote((String) key);
                Object value2 = it.getValue();
                Intrinsics.checkNotNullExpressionValue(value2, "<get-value>(...)");
                String value;
                // Numbers and booleans are written bare, so an entry n=3 gives the quoted key, a
                // colon and 3. Values that are neither these nor lists are quoted from toString.
                if (value2 instanceof Number || (value2 instanceof Boolean)) {
                    value = value2.toString();
                } else if (value2 instanceof List) {
                    value = CollectionsKt.joinToString((Iterable) value2, ",", "[", "]", -1, "...", null);
                } else {
                    value = CommandProcessor.quote(value2.toString());
                }
                return qKey + ":" + value;
            default:
                Triple res = (Triple) obj;
                Intrinsics.checkNotNullParameter(res, "it");
                String status = (String) res.getSecond();
                String qStatus = CommandProcessor.quote(status);
                String qText = CommandProcessor.quote((String) res.getThird());
                // The id is concatenated without quoting, while status and result go through
                // quote.
                return "{\"id\":" + res.getFirst() + ",\"status\":" + qStatus + ",\"result\":" + qText + "}";
        }
    }
}
