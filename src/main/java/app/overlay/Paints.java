package app.overlay;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared static paints. Anyone who changes a paint's settings must not assume the next user sees
 * the defaults.
 */
public abstract class Paints {
    public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint strokePaint;
    public static final Paint textPaint;
    public static final Paint bitmapPaint;
    public static final Paint shadowPaint;
    public static final RectF tempRect;

    static {
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.STROKE);
        strokePaint = paint2;
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setTextAlign(Paint.Align.CENTER);
        textPaint = paint3;
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Path();
        // A single shared scratch rect; its contents do not survive other callers.
        tempRect = new RectF();
    }
}
