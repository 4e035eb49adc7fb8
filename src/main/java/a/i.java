package a;

import kotlin.Unit;

/** kotlin.Unit: c is Unit.INSTANCE. */
public final class i {
    public static final Unit c = Unit.INSTANCE;

    private i() {
    }
}
