/*
 * A sprite that draws a straight line from its start point toward its end point, with the drawn
 * length set by a progress value in each draw call. It paints with the renderer's shared fill
 * paint after the effect's stroke settings are applied to it.
 */
package app.overlay;

import android.graphics.Canvas;
import kotlin.ranges.RangesKt;

public final class LineWipe extends Sprite {
    public final SceneRenderer painter;
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final Effect effect;

    public LineWipe(SceneRenderer sceneRenderer, float f, float f2, float f3, float f4, Effect effect) {
        super();
        this.painter = sceneRenderer;
        this.startX = f;
        this.startY = f2;
        this.endX = f3;
        this.endY = f4;
        this.effect = effect;
        Math.hypot(f3 - f, f4 - f2);
    }

    @Override
    public final void draw(Canvas canvas, float f, float f2) {
        SceneRenderer sceneRenderer = this.painter;
        // Stroke settings are re-applied on every draw because the fill paint belongs to the
        // renderer and is shared.
        SceneRenderer.applyStroke(sceneRenderer, sceneRenderer.fillPaint, this.effect, f);
        // Progress goes through coerceIn with bounds 0 and 1. For example, from (0,0) to (100,0) at
        // progress 0.5, the line ends at (50,0).
        float clamp = RangesKt.coerceIn(f2, 0.0f, 1.0f);
        float f3 = this.startX;
        float f4 = this.startY;
        // Because progress is clamped, the segment always stays between start and end: progress
        // 1.5 draws the full line and -0.2 draws a zero-length line at the start.
        canvas.drawLine(f3, f4, f3 + ((this.endX - f3) * clamp), f4 + ((this.endY - f4) * clamp), sceneRenderer.fillPaint);
    }
}
