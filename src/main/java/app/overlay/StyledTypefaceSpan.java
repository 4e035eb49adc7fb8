package app.overlay;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Typeface and colour of the suffix of an auto-sized text. */
public final class StyledTypefaceSpan extends MetricAffectingSpan {
    public Typeface typeface;
    public int color;

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
        paint.setColor(this.color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (this.typeface != null) {
            paint.setTypeface(this.typeface);
        }
    }
}
