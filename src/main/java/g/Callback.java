package g;

import kotlin.jvm.functions.Function1;

/** kotlin.jvm.functions.Function1 whose callers use call(x). */
@SuppressWarnings("rawtypes")
public interface Callback extends Function1 {
    default Object call(Object value) {
        return invoke(value);
    }
}
