package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import no.noviera.player.TplLabActivity;

/**
 * Kinds 0 and 1 post a LayoutUpdater of the same mode to the UI thread. Other kinds release the
 * player and finish.
 */
public final class TplLabAction extends Lambda implements Function0 {
    public final int kind;
    public final TplLabActivity activity;

    public TplLabAction(TplLabActivity tplLabActivity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = tplLabActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                TplLabActivity lab = this.activity;
                lab.runOnUiThread(new LayoutUpdater(lab, 0));
                return Unit.INSTANCE;
            case 1:
                TplLabActivity lab2 = this.activity;
                lab2.runOnUiThread(new LayoutUpdater(lab2, 1));
                return Unit.INSTANCE;
            default:
                TplLabActivity lab3 = this.activity;
                FilmPlayerView filmPlayerView = lab3.view;
                if (filmPlayerView != null) {
                    // The player is released before finish. The view must be initialized;
                    // otherwise an exception is thrown.
                    filmPlayerView.shutdown();
                    lab3.finish();
                    try {
                        // 0, 0 suppresses the exit animation, and any failure here is ignored.
                        lab3.overridePendingTransition(0, 0);
                    } catch (Throwable unused) {
                    }
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("view");
                throw null;
        }
    }
}
