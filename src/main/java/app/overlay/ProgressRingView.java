/*
 * Draws a donut chart of three counts, with the primary count as a large number in the middle and
 * a label under it. All geometry scales from one unit, and the view always measures itself as a
 * baseSize-by-scale square. The counts and the label are public fields set from outside, and
 * nothing here invalidates the view when they change.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import kotlin.Pair;


import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

public final class ProgressRingView extends View {
    public final Paint strokePaint;
    public final TextPaint textPaint;
    public final RectF bounds = new RectF();
    /**
     * 124 is the reference size that onDraw divides by, so unit always equals scale. With scale 2,
     * the view is 248 px, the radius is 110 and the stroke is 20.
     */
    public final float baseSize = 124.0f;
    public final float scale;
    public final boolean darkTheme;
    public int secondaryCount;
    public int primaryCount;
    public int tertiaryCount;
    public String label;

    public ProgressRingView(Context context, float scale, boolean darkTheme) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "ctx");
        this.scale = scale;
        this.darkTheme = darkTheme;
        this.label = "";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = paint;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = textPaint;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        float size = this.baseSize;
        float scale = this.scale;
        float unit = (size * scale) / 124.0f;
        float centerX = ((float) getWidth()) / 2.0f;
        float centerY = ((float) getHeight()) / 2.0f;
        float radius = 55.0f * unit;
        this.strokePaint.setStrokeWidth(10.0f * unit);
        this.bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // The faint track circle is drawn first on every frame, with its color chosen by theme.
        this.strokePaint.setColor(this.darkTheme ? Color.argb(28, 255, 255, 255) : Color.argb(24, 11, 18, 32));
        canvas.drawArc(this.bounds, 0.0f, 360.0f, false, this.strokePaint);
        int total = this.secondaryCount + this.primaryCount + this.tertiaryCount;
        // When all three counts are zero, only the empty track shows, with no number or label.
        if (total == 0) {
            return;
        }
        int primary = this.primaryCount;
        // A 9-degree gap between segments is used only when the primary count is at least 1 and
        // smaller than the total.
        float gap = (1 > primary || primary >= total) ? 0.0f : 9.0f;
        Pair[] pairs = {new Pair(this.primaryCount, OverlayUi.primaryRingColor),
                new Pair(this.secondaryCount, OverlayUi.secondaryRingColor),
                new Pair(this.tertiaryCount, OverlayUi.tertiaryRingColor)};
        // Drawing starts at the top, at -90 degrees, and goes clockwise in the order primary,
        // secondary, tertiary. A zero count takes no arc.
        float startAngle = -90.0f;
        for (Pair pair : (List<Pair>) ArraysKt.asList(pairs)) {
            int count = ((Number) pair.getFirst()).intValue();
            int color = ((Number) pair.getSecond()).intValue();
            if (count != 0) {
                // For counts 3, 1 and 0, the total is 4 and the gap is 9. The primary sweep is
                // 270, drawn from -85.5 for 261 degrees. The secondary sweep is 90, drawn from
                // 184.5 for 81 degrees.
                float sweep = (((float) count) * 360.0f) / ((float) total);
                this.strokePaint.setColor(color);
                // Each arc is at least 1 degree long, so a very small share still shows.
                canvas.drawArc(this.bounds, (gap / 2.0f) + startAngle, RangesKt.coerceAtLeast(sweep - gap, 1.0f), false, this.strokePaint);
                startAngle += sweep;
            }
        }
        this.textPaint.setColor(OverlayUi.getTextColor(this.darkTheme));
        this.textPaint.setTypeface(Typeface.create("sans-serif", 1));
        this.textPaint.setTextSize(unit * 40.0f);
        // The number's baseline is 6 units below the center, and the label's is 34 units below it.
        canvas.drawText(String.valueOf(this.primaryCount), centerX, centerY + (6.0f * unit), this.textPaint);
        this.textPaint.setColor(OverlayUi.getIconColor(this.darkTheme));
        this.textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
        // Uses scale directly, which equals unit given the fixed base size.
        this.textPaint.setTextSize(23.0f * scale);
        canvas.drawText(this.label, centerX, centerY + (unit * 34.0f), this.textPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs from the parent, so the view is always the same size.
        setMeasuredDimension((int) (this.baseSize * this.scale), (int) (this.baseSize * this.scale));
    }
}
