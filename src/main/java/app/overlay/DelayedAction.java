/*
 * Runs one of four deferred actions against a GreetingOverlay, chosen by the kind code given at
 * construction. Kinds 0 and 2 clear the overlay's pendingId or lastRequest only if it still equals
 * the captured string, so a callback posted for an earlier request leaves a newer one alone. Kind
 * 1 dismisses the current display only if its kind still matches the captured mode. Any other kind
 * sets the caption text and springs the pill into view.
 */
package app.overlay;

import android.view.animation.OvershootInterpolator;
import kotlin.jvm.internal.Intrinsics;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final GreetingOverlay controller;
    public final String argument;

    /**
     * The int argument selects the branch in run; 0, 1 and 2 are conditional checks, and every
     * other value takes the default branch that animates the caption.
     */
    public DelayedAction(GreetingOverlay greetingOverlay, String str, int i) {
        this.kind = i;
        this.controller = greetingOverlay;
        this.argument = str;
    }

    @Override
    public final void run() {
        GreetingOverlay greetingOverlay = this.controller;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(greetingOverlay, "this$0");
                String str = this.argument;
                Intrinsics.checkNotNullParameter(str, "$key");
                // areEqual tolerates a null pendingId, which simply fails the match and leaves the
                // field untouched.
                if (Intrinsics.areEqual(greetingOverlay.pendingId, str)) {
                    greetingOverlay.pendingId = null;
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(greetingOverlay, "this$0");
                String str2 = this.argument;
                Intrinsics.checkNotNullParameter(str2, "$mode");
                if (Intrinsics.areEqual(greetingOverlay.currentKind, str2)) {
                    greetingOverlay.dismissCurrent();
                    return;
                }
                return;
            case 2:
                Intrinsics.checkNotNullParameter(greetingOverlay, "this$0");
                String str3 = this.argument;
                Intrinsics.checkNotNullParameter(str3, "$key");
                if (Intrinsics.areEqual(greetingOverlay.lastRequest, str3)) {
                    greetingOverlay.lastRequest = null;
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(greetingOverlay, "this$0");
                String str4 = this.argument;
                Intrinsics.checkNotNullParameter(str4, "$text");
                greetingOverlay.caption.setText(str4);
                // Starting at 0.96 and animating to 1.0 with an overshoot tension of 1.1 gives a
                // small bounce over 650 ms; alpha and translationY are driven to 1 and 0, so the
                // entry only shows movement if the pill was faded or offset beforehand.
                greetingOverlay.pill.setScaleX(0.96f);
                greetingOverlay.pill.setScaleY(0.96f);
                greetingOverlay.pill.animate().alpha(1.0f).translationY(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(650).setInterpolator(new OvershootInterpolator(1.1f)).start();
                return;
        }
    }
}
