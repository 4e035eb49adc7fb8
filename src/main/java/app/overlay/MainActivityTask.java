package app.overlay;

import no.noviera.player.MainActivity;

/**
 * MainActivity's deferred steps, posted on its main handler; kind picks the step. 13 ends a screen
 * turn, 20 reloads the page, 21 and 26 start the film player, 22 enters safe mode after a renderer
 * loss, 23 recreates the activity, 24 and 25 apply a WEB result, 27 runs after the page rendered
 * and 28 is the deferred plan fetch.
 */
public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = this.activity;
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        switch (this.kind) {
            case 13:
                a.turning = false;
                a.turnProgress = 1.0f;
                a.removeBox();
                a.setDim(0.0f);
                if (a.banner != null) {
                    a.banner.turnAngle = 0;
                    a.banner.invalidate();
                }
                return;
            case 20:
                a.reloadPage();
                return;
            case 21:
            case 26:
                a.startFilm(a.getDeviceToken());
                return;
            case 22:
                a.enterSafeMode("renderer");
                return;
            case 23:
                a.recreate();
                return;
            case 24:
            case 25:
                MainActivity.showPlayerMode(a, PlaybackMode2.WEB, a.getDeviceToken());
                return;
            case 27:
                a.setOverlayProgress(1.0f);
                a.enterSafeMode.active = true;
                a.mainHandler.post(new ScheduledTask(a, a.enterSafeMode.id, 0));
                return;
            default:
                a.startPlanFetch();
                return;
        }
    }
}
