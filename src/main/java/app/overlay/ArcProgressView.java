package app.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A round gauge icon for the menu cards: a faint full ring with a coloured three-quarter arc.
 * size is in design units and is multiplied by scale.
 */
public final class ArcProgressView extends View {
    public final float scale;
    public final float size;
    public int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public ArcProgressView(float scale, float size, int color, Activity activity) {
        super(activity);
        this.scale = scale;
        this.size = size;
        this.color = color;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int px = (int) (size * scale);
        setMeasuredDimension(px, px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = size * scale * 0.08f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawArc(bounds, 0f, 360f, false, paint);
        paint.setColor(color);
        canvas.drawArc(bounds, -90f, 270f, false, paint);
    }
}
