/*
 * Fixed player configuration: a 15000 ms timeout, three function objects taken from shared static
 * constants, a watchdog PollTask bound to this instance, and a mutable paused flag.
 */
package app.overlay;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PlayerConfig2 {
    public final long timeoutMs;
    public final Function0 opener;
    public final Function2 closer;
    public final Function1 finisher;
    public final PollTask watchdog;
    public boolean paused;

    public PlayerConfig2() {
        this.timeoutMs = 15000L;
        TimeSource timeSource = TimeSource.ELAPSED;
        this.opener = timeSource;
        TimeSource prefsUtils = TimeSource.ELAPSED_SECONDARY;
        this.closer = prefsUtils;
        FormatFunction cancelRunnable = FormatFunction.CANCEL_RUNNABLE;
        this.finisher = cancelRunnable;
        // Assigned last, so every other final field is already set when this instance is passed to
        // PollTask.
        this.watchdog = new PollTask(3, this);
    }
}
