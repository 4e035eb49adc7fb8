/*
 * Draws a path that appears in two phases as progress goes from 0 to 1. The outline grows in
 * proportion to progress, and the fill fades in over the last 30%. The constructor measures the
 * total length across all contours once. draw reuses one PathMeasure and one segment path instead
 * of allocating new ones on every frame. Fill and stroke share the renderer's fillPaint, which the
 * SceneRenderer helpers set up just before each drawPath call.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import kotlin.ranges.RangesKt;


public final class PathRevealDrawable extends Sprite {
    public final SceneRenderer renderer;
    public final Path path;
    public final GradientSpec fill;
    public final Effect stroke;
    public final Path segmentPath;
    public final PathMeasure measure;
    public final float totalLength;

    public PathRevealDrawable(SceneRenderer sceneRenderer, Path path, GradientSpec gradientSpec, Effect effect) {
        this.renderer = sceneRenderer;
        this.path = path;
        this.fill = gradientSpec;
        this.stroke = effect;
        this.segmentPath = new Path();
        PathMeasure pathMeasure = new PathMeasure();
        this.measure = pathMeasure;
        pathMeasure.setPath(path, false);
        float length = 0.0f;
        // Adds the length of every contour. For example, contours of 100 and 50 give a total of
        // 150.
        do {
            length += pathMeasure.getLength();
        } while (pathMeasure.nextContour());
        this.totalLength = length;
    }

    @Override
    public final void draw(Canvas canvas, float t, float progress) {
        // A progress of 0.999 or more counts as complete, and draws the full fill and the whole
        // outline.
        boolean partial = progress < 0.999f;
        // For progress 0.85: (0.85 - 0.7) / 0.3 = 0.5. Any progress up to 0.7 gives 0, so no fill
        // is drawn.
        float fillAlpha = !partial ? 1.0f : RangesKt.coerceIn((progress - 0.7f) / 0.3f, 0.0f, 1.0f);
        Path path = this.path;
        SceneRenderer renderer = this.renderer;
        GradientSpec gradient = fill;
        // The fill is skipped when its alpha is 0.01 or less. Otherwise t is scaled by that alpha
        // before it reaches applyFill.
        if (gradient != null && fillAlpha > 0.01f) {
            SceneRenderer.applyFill(renderer, renderer.fillPaint, gradient, width, height, t * fillAlpha);
            canvas.drawPath(path, renderer.fillPaint);
        }
        Effect effect = stroke;
        if (effect != null) {
            SceneRenderer.applyStroke(renderer, renderer.fillPaint, effect, t);
            Paint paint = renderer.fillPaint;
            if (partial) {
                // Draws only the first part of the outline, proportional to progress.
                float remaining = this.totalLength * progress;
                Path segment = this.segmentPath;
                // rewind clears the previous frame's segment but keeps its memory for reuse.
                segment.rewind();
                PathMeasure pathMeasure = measure;
                // Resetting the path puts the measure back on the first contour, since the last
                // draw left it on a later one.
                pathMeasure.setPath(path, false);
                do {
                    // For a total of 150 and progress 0.5, remaining is 75: the first 100-long
                    // contour gives 75 and the loop stops. For progress 0.8, remaining is 120: it
                    // takes all 100, then 20 of the second contour.
                    float length = Math.min(pathMeasure.getLength(), remaining);
                    if (length > 0.0f) {
                        // startWithMoveTo is true, so each contour's piece starts separately
                        // instead of joining the one before.
                        pathMeasure.getSegment(0.0f, length, segment, true);
                    }
                    remaining -= length;
                    if (remaining <= 0.0f) {
                        break;
                    }
                } while (pathMeasure.nextContour());
                canvas.drawPath(segment, paint);
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }
}
