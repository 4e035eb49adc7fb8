package app.overlay;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Frame-rate requests for the background surface (API 30 and up). Below API 30 each call throws,
 * so the caller reports the failure as fps_lock.
 */
public final class FrameRateHelper {
    // The rate the player asks the display for.
    private static final float FRAME_RATE = 60.0f;

    public static void setSurfaceFrameRateDefault(Surface surface) {
        if (Build.VERSION.SDK_INT < 30) {
            throw new UnsupportedOperationException("sdk " + Build.VERSION.SDK_INT);
        }
        surface.setFrameRate(FRAME_RATE, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }

    public static SurfaceControl.Transaction setTransactionFrameRate(SurfaceControl.Transaction transaction, SurfaceControl control) {
        if (Build.VERSION.SDK_INT < 30) {
            throw new UnsupportedOperationException("sdk " + Build.VERSION.SDK_INT);
        }
        return transaction.setFrameRate(control, FRAME_RATE, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
