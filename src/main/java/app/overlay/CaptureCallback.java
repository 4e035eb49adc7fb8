package app.overlay;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.PixelCopy;

/**
 * End of a watchdog capture: hashes the 64x36 sample; a changed picture or a scene step since the
 * last capture counts as progress. Then the watchdog checks, and a fault goes to onHealthFault.
 */
public final class CaptureCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final FilmPlayerView view;
    public final Bitmap bitmap;

    public CaptureCallback(FilmPlayerView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        FilmPlayerView view = this.view;
        view.captureInFlight = false;
        long now = SystemClock.uptimeMillis();
        FrameHealth health = view.frameWatchdog;
        try {
            if (copyResult == PixelCopy.SUCCESS) {
                int[] pixels = new int[64 * 36];
                this.bitmap.getPixels(pixels, 0, 64, 0, 0, 64, 36);
                long hash = 1125899906842597L;
                for (int pixel : pixels) {
                    hash = 31L * hash + pixel;
                }
                health.captures++;
                Long last = health.lastSample;
                if (last == null || last.longValue() != hash || health.stepsSeen > 0) {
                    health.lastProgressAt = now;
                    if (health.state.equals("static")) {
                        health.state = "ok";
                    }
                } else if (health.state.equals("ok")) {
                    health.state = "static";
                }
                health.lastSample = hash;
                health.stepsSeen = 0;
            }
            PlayerUtil result = health.check(now, copyResult);
            if (result instanceof FailedResult) {
                view.onHealthFault((FailedResult) result);
            }
        } catch (Throwable t) {
            view.logLine("watchdog: check failed: " + t);
        } finally {
            this.bitmap.recycle();
        }
    }
}
