package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import no.noviera.player.MainActivity;

public final class SelectionAction extends Lambda implements Function0 {
    public final MainActivity activity;
    public final int row;
    public final int column;

    public SelectionAction(MainActivity activity, int row, int col) {
        super(0);
        this.activity = activity;
        this.row = row;
        this.column = col;
    }

    @Override
    public final Object invoke() {
        int row = this.row;
        MainActivity activity = this.activity;
        // The row goes to lastLayoutIndex and the column to savedLayoutIndex, with no range check.
        activity.lastLayoutIndex = row;
        activity.savedLayoutIndex = column;
        return Unit.INSTANCE;
    }
}
