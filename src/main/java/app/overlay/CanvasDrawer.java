/*
 * Draws an overlay point onto a Canvas as a Kotlin two-argument function that takes x and y as
 * Numbers and returns Unit. The constructor that is called fixes the variant. Both variants read
 * their paint and values from the shared ArcPicker at call time, so they draw with whatever that
 * state holds when invoked.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Variant 0 draws a dot marker at the point, variant 1 draws a "+" label there.
public final class CanvasDrawer extends Lambda implements Function2 {
   /**
    * Set only by the constructors: 0 from (state, canvas), 1 from (canvas, state); only the
    * argument order tells them apart.
    */
   public final int variant;
   public final ArcPicker state;
   public final Canvas canvas;

   public CanvasDrawer(ArcPicker state, Canvas canvas) {
      // Arity 2, matching Function2.
      super(2);
      this.variant = 0;
      this.state = state;
      this.canvas = canvas;
   }

   public CanvasDrawer(Canvas canvas, ArcPicker state) {
      super(2);
      this.variant = 1;
      this.canvas = canvas;
      this.state = state;
   }

   @Override
   public final Object invoke(Object x, Object y) {
      switch (this.variant) {
         case 0: {
            float pointX = ((Number)x).floatValue();
            float pointY = ((Number)y).floatValue();
            ArcPicker picker = this.state;
            // -1 is opaque white; the shared fill paint's color is changed in place and is left
            // amber after the call.
            picker.fillPaint.setColor(-1);
            float density = picker.density;
            Paint paint = picker.fillPaint;
            Canvas target = this.canvas;
            target.drawCircle(pointX, pointY, 9.0F * density, paint);
            paint.setColor(OverlayUi.AMBER);
            // The amber circle of radius 7 density units is drawn over the white one of radius 9,
            // leaving a white ring 2 units wide; at density 2 the radii are 18 px and 14 px.
            target.drawCircle(pointX, pointY, density * 7.0F, paint);
            return Unit.INSTANCE;
         }
         default: {
            float pointX = ((Number)x).floatValue();
            float pointY = ((Number)y).floatValue();
            ArcPicker picker = this.state;
            // With scrollOffset 3 the label reads "+3"; a negative offset of -2 would read "+-2".
            String text = "+" + picker.scrollOffset;
            TextPaint textPaint = picker.textPaint;
            this.canvas.drawText(text, pointX, pointY, textPaint);
            return Unit.INSTANCE;
         }
      }
   }
}
