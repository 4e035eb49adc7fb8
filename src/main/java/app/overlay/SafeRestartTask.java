package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Click action of the safe-mode pills (kind 0 "Try again", kind 1 "Choose a layout"): closes the
 * panel, then runs the activity callback (MainActivityTask3 25 or 26).
 */
public final class SafeRestartTask implements Function0 {
    public final OverlayMenu panel;
    public final MainActivityTask3 action;
    public final int kind;

    public SafeRestartTask(OverlayMenu panel, MainActivityTask3 action, int kind) {
        this.panel = panel;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        this.panel.dismiss(false, false);
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
