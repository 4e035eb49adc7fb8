package app.overlay;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import no.noviera.player.MainActivity;

/**
 * Kind 0 fades the splash out, if the start it belongs to (startId) is still current; kind 1, run
 * at the end of the fade, removes it from its parent and clears MainActivity.dp.
 */
public final class ViewRemovalTask implements Runnable {
    public final MainActivity activity;
    public final FrameLayout splash;
    public final long startId;
    public final int kind;

    public ViewRemovalTask(MainActivity activity, FrameLayout splash, long startId, int kind) {
        this.activity = activity;
        this.splash = splash;
        this.startId = startId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        FrameLayout splash = this.splash;
        if (this.kind == 0) {
            if (activity.enterSafeMode.matchesId(this.startId)) {
                splash.animate().alpha(0.0f).setDuration(400L).withEndAction(new ViewRemovalTask(activity, splash, this.startId, 1)).start();
            }
            return;
        }
        ViewParent parent = splash.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(splash);
        }
        if (activity.dp == splash) {
            activity.dp = null;
        }
    }
}
