package app.layout;

import app.overlay.OverlayMenu;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** The "Run again" pill of the diagnostics card: reruns the check with the card's sideways flag. */
public final class RunAgainAction extends Lambda implements Function0 {
    public final OverlayMenu menu;
    public final boolean sideways;

    public RunAgainAction(OverlayMenu menu, boolean sideways) {
        super(0);
        this.menu = menu;
        this.sideways = sideways;
    }

    @Override
    public final Object invoke() {
        menu.runDiagnostics(sideways);
        return Unit.INSTANCE;
    }
}
