package g;

import kotlin.jvm.functions.Function0;

/** kotlin.jvm.functions.Function0 whose callers use a(); get() and invoke() hand on to it. */
public interface a_2 extends Function0 {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }

    default Object get() {
        return a();
    }
}
