package app.overlay;

import android.graphics.Canvas;

/**
 * Layer contract: matches(key) selects a layer, and draw renders it at w by h.
 */
public interface OverlayLayer {
    boolean isVisible();

    boolean matches(String key);

    void draw(Canvas c, int w, int h, String key, DrawRequest req);

    boolean isReady();
}
