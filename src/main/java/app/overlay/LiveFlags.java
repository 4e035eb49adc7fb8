package app.overlay;

import kotlin.jvm.functions.Function1;

/**
 * Whether live data runs (a token, no local film, no fixed time), and the log it writes to.
 */
public final class LiveFlags {
    public static volatile boolean enabled;
    public static volatile Function1 callback;

    private LiveFlags() {
    }
}
