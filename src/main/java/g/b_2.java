package g;

import kotlin.jvm.functions.Function1;

/** kotlin.jvm.functions.Function1 whose callers use b(x). */
public interface b_2 extends Function1 {
    Object b(Object value);

    @Override
    default Object invoke(Object value) {
        return b(value);
    }
}
