package app.overlay;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Wipe shapes of the "wipe_reveal" transition, with a shared paint and edge path for the glow.
 */
public final class ShapeDrawer {
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Path edgePath = new Path();

    /**
     * Fills path with the part of a w x h frame that a wipe at 0..1 has revealed, or with the wipe's
     * edge line alone. Direction +1 wipes from the left, -1 from the right. A "diagonal" shape slants
     * the edge by 35% of the height.
     */
    public static void buildWipePath(Path path, TransitionMetrics metrics, float wipe, float direction, float w,
            float h, boolean edgeOnly) {
        path.reset();
        float slant = "diagonal".equals(metrics.spec.shape) ? h * 0.35F : 0.0F;
        float top = wipe * (w + slant);
        float bottom = top - slant;
        if (direction < 0.0F) {
            top = w - top;
            bottom = w - bottom;
        }
        float side = direction < 0.0F ? w : 0.0F;
        if (edgeOnly) {
            path.moveTo(top, 0.0F);
            path.lineTo(bottom, h);
            return;
        }
        path.moveTo(side, 0.0F);
        path.lineTo(top, 0.0F);
        path.lineTo(bottom, h);
        path.lineTo(side, h);
        path.close();
    }
}
