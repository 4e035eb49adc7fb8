package g;

import kotlin.jvm.functions.Function1;

/** kotlin.jvm.functions.Function1 whose callers use call(x). */
public interface Callback extends Function1<Object, Object> {
    default Object call(Object value) {
        return invoke(value);
    }
}
