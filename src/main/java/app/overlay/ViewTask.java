package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

/**
 * mode picks one action; every action works on owner.
 */
public final class ViewTask implements Runnable {
    public final int mode;
    public final FilmPlayerView owner;

    public ViewTask(FilmPlayerView owner, int i) {
        this.mode = i;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Modes 0 and 3 do the same: recreate only when the context is an Activity, otherwise
            // nothing.
            case 0:
                FilmPlayerView filmPlayerView = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView, "this$0");
                Context context = filmPlayerView.getContext();
                Activity activity = context instanceof Activity ? (Activity) context : null;
                if (activity != null) {
                    activity.recreate();
                    return;
                }
                return;
            // pendingScene is cleared before loading and release. The result and finish apply only
            // when the context is an Activity.
            case 1:
                FilmPlayerView filmPlayerView2 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView2, "this$0");
                filmPlayerView2.pendingScene = null;
                filmPlayerView2.stopServices();
                filmPlayerView2.shutdown();
                Context context2 = filmPlayerView2.getContext();
                Activity activity2 = context2 instanceof Activity ? (Activity) context2 : null;
                if (activity2 != null) {
                    activity2.setResult(20055);
                    activity2.finish();
                    return;
                }
                return;
            case 2:
                FilmPlayerView filmPlayerView3 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView3, "this$0");
                filmPlayerView3.setVisibility(View.VISIBLE);
                return;
            case 3:
                FilmPlayerView filmPlayerView4 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView4, "this$0");
                Context context3 = filmPlayerView4.getContext();
                Activity activity3 = context3 instanceof Activity ? (Activity) context3 : null;
                if (activity3 != null) {
                    activity3.recreate();
                    return;
                }
                return;
            case 4:
                FilmPlayerView filmPlayerView5 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView5, "this$0");
                // Runs until playerStarted is false. The 5 s sleep comes first, and interrupts are
                // ignored, so only the flag ends the loop.
                while (filmPlayerView5.playerStarted) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException unused) {
                    }
                    // Any failure in one check is swallowed so the loop keeps polling.
                    try {
                        FrameHealth frameHealth = filmPlayerView5.frameWatchdog;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        boolean armed = frameHealth.isArmed();
                        HealthResult result = DefaultTransitions.INSTANCE;
                        // A fault needs an armed watchdog and startedAt older than graceMs. Uptime
                        // 30000, startedAt 5000 and grace 20000 give 25000 > 20000, a stall.
                        if (armed && uptimeMillis - frameHealth.startedAt > frameHealth.config.graceMs) {
                            frameHealth.status = "failed";
                            result = new FailedResult("render_stalled", true);
                        }
                        if (result instanceof FailedResult) {
                            filmPlayerView5.onHealthFault((FailedResult) result);
                        }
                    } catch (Throwable unused2) {
                    }
                }
                return;
            // Resets every watchdog stamp to one uptimeMillis reading, the same clock mode 4
            // compares against; the deadline is now + staleMs.
            case 5:
                FilmPlayerView filmPlayerView6 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView6, "this$0");
                long uptimeMillis = SystemClock.uptimeMillis();
                FrameHealth frameHealth = filmPlayerView6.frameWatchdog;
                long staleMs = frameHealth.config.staleMs;
                frameHealth.armedAt = uptimeMillis;
                frameHealth.deadlineAt = staleMs + uptimeMillis;
                frameHealth.lastSample = null;
                frameHealth.lastCheckAt = uptimeMillis;
                frameHealth.missCount = 0;
                frameHealth.restartCount = 0;
                frameHealth.startedAt = uptimeMillis;
                frameHealth.status = "ok";
                return;
            // Hides the view (INVISIBLE = 4), then mode 2 shows it again (VISIBLE = 0) after 500
            // ms.
            default:
                FilmPlayerView filmPlayerView7 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView7, "this$0");
                filmPlayerView7.setVisibility(View.INVISIBLE);
                filmPlayerView7.mainHandler.postDelayed(new ViewTask(filmPlayerView7, 2), 500L);
                return;
        }
    }
}
