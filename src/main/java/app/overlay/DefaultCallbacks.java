package app.overlay;

/** Default callbacks for optional picker arguments. */
public final class DefaultCallbacks {
    /** ArcPicker's focus callback when none is given: does nothing. */
    public static final g.b_2 onFocus = index -> kotlin.Unit.INSTANCE;

    private DefaultCallbacks() {
    }
}
