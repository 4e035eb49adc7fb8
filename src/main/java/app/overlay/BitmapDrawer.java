/*
 * Acts as a one-argument Kotlin function on a Bitmap: it wraps the bitmap in a Canvas, scales that
 * canvas by scaleX and scaleY, hands the canvas to the drawing code in drawables, then returns
 * Unit. Mode 0 expects drawables to be a List of callbacks, and any other mode expects a single
 * callback.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.Serializable;
import java.util.List;

/** Draws one or several scaled drawing callbacks onto a bitmap. */
public final class BitmapDrawer extends Lambda implements Function1 {
    public final int mode;
    public final float scaleX;
    public final float scaleY;
    public final Object drawables;

    public BitmapDrawer(float scaleX, float scaleY, Serializable drawables, int mode) {
        super(1);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.drawables = drawables;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p) {
        switch (mode) {
            case 0:
                Bitmap out0 = (Bitmap) p;
                Canvas canvas0 = new Canvas(out0);
                // With a scale of 2, a callback drawing at (10, 10) marks pixel (20, 20).
                canvas0.scale(scaleX, scaleY);
                for (Function1 logger : ((List<Function1>) drawables)) logger.invoke(canvas0);
                return Unit.INSTANCE;
            default:
                Bitmap bmp1 = (Bitmap) p;
                Canvas canvas1 = new Canvas(bmp1);
                canvas1.scale(scaleX, scaleY);
                ((Function1) drawables).invoke(canvas1);
                return Unit.INSTANCE;
        }
    }
}
