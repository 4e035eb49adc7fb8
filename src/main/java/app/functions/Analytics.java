package app.functions;

import kotlin.jvm.functions.Function2;

/** kotlin.jvm.functions.Function2 whose callers use handle(x, y). */
public interface Analytics extends Function2 {
    default Object handle(Object first, Object second) {
        return invoke(first, second);
    }
}
