package app.overlay;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * A shape layer: its outline (fillPath, in layer units) filled with a colour or gradient, with an
 * optional drop shadow and border. bypassCache marks an outline that may reach outside width and
 * height, so its bounds come from the path and it is never flattened into a group bitmap.
 */
public abstract class RoundedShapeDrawable extends Sprite {
    public final SceneRenderer renderer;
    public final GradientSpec shape;
    public final Effect border;
    public final FillParams fill;
    public final Path fillPath;
    public final boolean bypassCache;

    public RoundedShapeDrawable(SceneRenderer renderer, GradientSpec shape, Effect border, FillParams fill, Path fillPath, boolean bypassCache) {
        this.renderer = renderer;
        this.shape = shape;
        this.border = border;
        this.fill = fill;
        this.fillPath = fillPath;
        this.bypassCache = bypassCache;
    }

    @Override
    public void draw(Canvas canvas, float alpha, float amount) {
        Paint paint = renderer.fillPaint;
        FillParams shadow = this.fill;
        if (shadow != null && shadow.color != null) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(shadow.color.computeSlotIndex(renderer.palette, alpha));
            if (shadow.spread > 0.0f) {
                paint.setMaskFilter(new BlurMaskFilter(shadow.spread, BlurMaskFilter.Blur.NORMAL));
            }
            int saved = canvas.save();
            canvas.translate(shadow.offsetX, shadow.offsetY);
            canvas.drawPath(fillPath, paint);
            canvas.restoreToCount(saved);
        }
        if (shape != null) {
            SceneRenderer.applyFill(renderer, paint, shape, width, height, alpha);
            canvas.drawPath(fillPath, paint);
        }
        if (border != null) {
            SceneRenderer.applyStroke(renderer, paint, border, alpha);
            canvas.drawPath(fillPath, paint);
        }
    }

    /** Key part of this outline and fill with the given colours, for the group bitmap cache. */
    public String buildCacheKey(int[] colors) {
        RectF outline = new RectF();
        fillPath.computeBounds(outline, true);
        PathMeasure measure = new PathMeasure(fillPath, true);
        float length = 0.0f;
        do {
            length += measure.getLength();
        } while (measure.nextContour());
        GradientSpec spec = this.shape;
        return "|" + width + "x" + height + "|" + outline.toShortString() + "|" + length
                + "|" + spec.radial + "," + spec.angle + "," + spec.width + "," + spec.height + "," + spec.radiusScale
                + "," + Arrays.toString(spec.stopPositions) + "|" + Arrays.toString(colors);
    }
}
