/*
 * Handles a SurfaceView's lifecycle for the player activity. On creation it paints the configured
 * background and asks for a default frame rate on both the Surface and its SurfaceControl. It then
 * starts frameTicker on the activity's main handler after 33 ms. Frame-rate failures are reported
 * to the activity as "fps_lock" events and do not stop creation, and surfaceDestroyed clears
 * started and cancels the pending tick.
 */
package app.overlay;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import kotlin.jvm.internal.Intrinsics;
import no.noviera.player.MainActivity;
import org.json.JSONObject;
import kotlin.text.StringsKt;

public final class SurfaceLockCallback implements SurfaceHolder.Callback {
    public boolean started;
    public final int backgroundColor;
    public final SurfaceView surfaceView;
    public final MainActivity activity;
    public final SurfaceRedrawTask frameTicker;

    public SurfaceLockCallback(SurfaceView surfaceView, MainActivity activity) {
        this.surfaceView = surfaceView;
        this.activity = activity;
        this.backgroundColor = PlayerConfig.parseAppearanceColor("bg", "#0B1220");
        this.frameTicker = new SurfaceRedrawTask(this, surfaceView, activity);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            MainActivity host = this.activity;
            Intrinsics.checkNotNullParameter(h, "h");
            this.started = true;

            try {
                // lockCanvas can return null when the surface is not ready; any failure while
                // painting is ignored so the frame-rate steps still run.
                Canvas c = h.lockCanvas();
                if (c != null) {
                    c.drawColor(backgroundColor);
                    h.unlockCanvasAndPost(c);
                }
            } catch (Exception e) {
            }

            try {
                FrameRateHelper.setSurfaceFrameRateDefault(h.getSurface());
            } catch (Exception e) {
                String msg = e.getMessage();
                // The error text is cut to 80 characters, and a null message becomes "surface"
                // here and "control" in the next step, so the two failures can be told apart.
                JSONObject details = (new JSONObject()).put("error", StringsKt.take(msg == null ? "surface" : msg, 80));
                Intrinsics.checkNotNullExpressionValue(details, "put(...)");
                MainActivity companion = MainActivity.Companion;
                host.reportEvent("fps_lock", details);
            }

            try {
                FontFactory.noOp();
                FrameRateHelper.setTransactionFrameRate(FontFactory.newSurfaceTransaction(), surfaceView.getSurfaceControl()).apply();
            } catch (Exception e) {
                String msg = e.getMessage();
                JSONObject details = (new JSONObject()).put("error", StringsKt.take(msg == null ? "control" : msg, 80));
                Intrinsics.checkNotNullExpressionValue(details, "put(...)");
                MainActivity companion = MainActivity.Companion;
                host.reportEvent("fps_lock", details);
            }

            Handler handler = host.mainHandler;
            // Removing first keeps a repeated surfaceCreated from leaving two ticks queued.
            handler.removeCallbacks(frameTicker);
            host.mainHandler.postDelayed(frameTicker, 33L);
        } catch (Throwable t) {
            // Anything that escapes, such as a JSONException from put inside a catch block, is
            // rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int h2) {
        Intrinsics.checkNotNullParameter(h, "h");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        Intrinsics.checkNotNullParameter(h, "h");
        started = false;
        // Cancels a tick that is still queued on the main handler.
        activity.mainHandler.removeCallbacks(frameTicker);
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
