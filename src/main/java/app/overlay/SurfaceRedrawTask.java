/*
 * Keeps a surface painted with the background colour from state by re-posting itself on the
 * activity's main handler after each paint. Once started is false, a run returns without
 * re-posting, and the loop ends.
 */
package app.overlay;

import android.graphics.Canvas;
import android.view.SurfaceView;

import no.noviera.player.MainActivity;

/** Fills the surface with a solid colour about every 33 ms while [state] is started. */
public final class SurfaceRedrawTask implements Runnable {
    public final SurfaceLockCallback state;
    public final SurfaceView surface;
    public final MainActivity activity;

    public SurfaceRedrawTask(SurfaceLockCallback surfaceLockCallback, SurfaceView surfaceView, MainActivity mainActivity) {
        this.state = surfaceLockCallback;
        this.surface = surfaceView;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        SurfaceView sv = this.surface;
        SurfaceLockCallback state = this.state;
        // Returning here without re-posting is the only way the loop stops.
        if (!state.started) return;
        try {
            // lockCanvas can return null while the surface is not ready; that frame is skipped,
            // but the loop continues.
            Canvas c = sv.getHolder().lockCanvas();
            if (c != null) {
                c.drawColor(state.backgroundColor);
                sv.getHolder().unlockCanvasAndPost(c);
            }
        } catch (Exception e) { }

        activity.mainHandler.postDelayed(this, 33L);
    }
}
