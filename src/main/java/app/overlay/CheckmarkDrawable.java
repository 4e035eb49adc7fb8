/*
 * Strokes a downward arrow above a horizontal baseline inside the drawable's bounds, with every
 * point placed as a fraction of the bounds' width and height. The single round-capped stroke paint
 * is built once and reused by draw, setAlpha and setColorFilter.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CheckmarkDrawable extends Drawable {
    /**
     * Shared by every draw call; alpha and color filter changes are applied to it directly.
     */
    public final Paint paint;

    public CheckmarkDrawable(float strokePx) {
        super();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(paint.getColor());
        paint.setStrokeWidth(strokePx);
        this.paint = paint;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        float w = (float)bounds.width();
        float h = (float)bounds.height();
        float l = (float)bounds.left;
        float t = (float)bounds.top;
        Path path = new Path();
        // Each point is left/top plus a fraction of width/height, so for bounds 0,0,100,100 the
        // shaft runs from (50,12) to (50,62), the arrowhead arms meet there from (28,40) and
        // (72,40), and the baseline spans (18,84) to (82,84).
        float x = l + 0.5F * w;
        float y = t + 0.12F * h;
        path.moveTo(x, y);
        x = l + 0.5F * w;
        y = t + 0.62F * h;
        path.lineTo(x, y);
        x = l + 0.28F * w;
        y = t + 0.4F * h;
        path.moveTo(x, y);
        x = l + 0.5F * w;
        y = t + 0.62F * h;
        path.lineTo(x, y);
        x = l + 0.72F * w;
        y = t + 0.4F * h;
        path.lineTo(x, y);
        x = l + 0.18F * w;
        y = t + 0.84F * h;
        path.moveTo(x, y);
        x = l + 0.82F * w;
        y = t + 0.84F * h;
        path.lineTo(x, y);
        canvas.drawPath(path, this.paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the round-capped strokes leave the rest of the
        // bounds transparent.
        return -3;
    }
}
