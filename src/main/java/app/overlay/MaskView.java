/*
 * Non-focusable, non-clickable view that erases an area of the canvas it draws into, by drawing
 * the hole shape with a CLEAR paint. hole and radius are plain fields: callers set them and then
 * redraw. With hole null, onDraw draws nothing.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

// Clears a hole in the overlay: an oval when radius is negative, else a rounded rect.
public final class MaskView extends View {
    public final Paint paint;
    public Box hole;
    public int radius;

public MaskView(Context c) {
       super(c);
       Intrinsics.checkNotNullParameter(c, "c");
       // CLEAR makes drawn pixels transparent instead of
       // painting a colour.
       Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
       this.paint = clearPaint;
       this.setFocusable(false);
       this.setClickable(false);
       // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the mask out of accessibility services.
       this.setImportantForAccessibility(2);
    }

    @Override
    public final void onDraw(Canvas canvas) {
       Intrinsics.checkNotNullParameter(canvas, "canvas");
       Box hole = this.hole;
       if( hole == null) {
          return;
       } else {
          // Box gives left and top plus width and height, converted here to the right and bottom
          // edges RectF needs; e.g. left 10 with width 50 gives right 60.
          RectF rect = new RectF((float)hole.left, (float)hole.top, (float)(hole.left + hole.width), (float)(hole.top + hole.height));
          int radius = this.radius;
          Paint paint = this.paint;
          if(radius < 0) {
             canvas.drawOval(rect, paint);
          } else {
             // A radius of 0 gives square corners.
             canvas.drawRoundRect(rect, (float)radius, (float)radius, paint);
          }

       }
    }
}
