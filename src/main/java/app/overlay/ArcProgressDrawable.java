package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import kotlin.ranges.RangesKt;

/**
 * A circular arc whose sweep follows {@code progress} (0..100), optionally
 * mirrored horizontally.
 */
public final class ArcProgressDrawable extends Sprite {

    public final SceneRenderer renderer;
    public final Effect style;
    public final float progress;
    public final float startPercent;
    public final float angleOffsetDeg;
    public final boolean mirrored;
    public final RectF oval;

    public ArcProgressDrawable(SceneRenderer renderer, Effect style, float progress,
                               float startPercent, float angleOffsetDeg, boolean mirrored) {
        this.renderer = renderer;
        this.style = style;
        this.progress = progress;
        this.startPercent = startPercent;
        this.angleOffsetDeg = angleOffsetDeg;
        this.mirrored = mirrored;
        this.oval = new RectF();
    }

    @Override
    public final void draw(Canvas canvas, float scale, float alpha) {
        // The swept angle scales with the clamped alpha, growing the ring from zero.
        float fullSweep = RangesKt.coerceIn(progress / 100f, 0f, 1f) * 360f;
        float sweep = RangesKt.coerceIn(alpha, 0f, 1f) * fullSweep;
        // A zero sweep draws nothing and leaves the shared paint untouched.
        if (sweep <= 0f) return;

        Paint paint = renderer.fillPaint;
        SceneRenderer.applyStroke(renderer, paint, style, scale);
        // Clears any path effect left on the shared paint by other sprites.
        paint.setPathEffect(null);

        oval.set(0f, 0f, width, height);
        int save = canvas.save();
        // Mirror horizontally across the rect.
        if (mirrored) {
            canvas.translate(width, 0f);
            canvas.scale(-1f, 1f);
        }
        // startPercent maps to a fraction of a full turn.
        float startAngle = angleOffsetDeg + (360f * startPercent / 100f);
        canvas.drawArc(oval, startAngle, sweep, false, paint);
        canvas.restoreToCount(save);
    }
}
