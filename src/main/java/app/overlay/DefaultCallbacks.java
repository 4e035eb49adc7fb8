package app.overlay;

import kotlin.jvm.functions.Function1;

/** Default callbacks for optional picker arguments. */
public final class DefaultCallbacks {
    /** ArcPicker's focus callback when none is given: does nothing. */
    public static final Function1 onFocus = index -> kotlin.Unit.INSTANCE;

    private DefaultCallbacks() {
    }
}
