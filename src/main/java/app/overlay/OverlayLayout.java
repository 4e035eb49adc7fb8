/*
 * FrameLayout with two behaviours chosen by the constructor, which sets mode and fills the untyped
 * bounds and location fields. In mode 0 each key event goes to the handler first. In mode 1 the
 * transparent region reported to the window shrinks by the area of each visible, transformed
 * child. That pass reuses one RectF and one int[2] across calls instead of allocating.
 */
package app.overlay;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class OverlayLayout extends FrameLayout {
    public final int mode;
    // Mode 0: the key handler and a mask view; mode 1: a scratch rect and the window location.
    public final Object bounds;
    public final Object location;

    public OverlayLayout(Context context) { super(context); this.mode = 1; Intrinsics.checkNotNullParameter(context, "ctx"); this.bounds = new RectF(); this.location = new int[2]; }
    public OverlayLayout(Context context, ControlFunction handler) { super(context);
        this.mode = 0;
         Intrinsics.checkNotNullParameter(context, "c");
         this.bounds = handler;
         MaskView mask = new MaskView(context);
         this.location = mask; }

   @Override public boolean dispatchKeyEvent(KeyEvent event) {
	   switch(this.mode) {
	case 1:
	      return super.dispatchKeyEvent(event);
	default:
      Intrinsics.checkNotNullParameter(event, "event");
      // || short-circuits, so when the handler returns true the event is consumed and children
      // never see it.
      return ((Boolean)((Function1)this.bounds).invoke(event)).booleanValue() || super.dispatchKeyEvent(event);
	   }
	   
   }
   @Override
   public boolean gatherTransparentRegion(Region region) {
	   switch(this.mode) {
	case 1:
      boolean gathered = super.gatherTransparentRegion(region);
      if(region != null) {
         int[] loc = (int[])this.location;
         // Child bounds are relative to this layout, while region uses window coordinates, so the
         // layout's window offset is added below.
         this.getLocationInWindow(loc);
         int childCount = this.getChildCount();

         // Transformed children are not covered by the default region, so cut out their mapped bounds.
         for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            if(child.getVisibility() == 0
                    && !child.getMatrix().isIdentity()
                    && child.getWidth() > 0 && child.getHeight() > 0) {
               RectF box = (RectF)this.bounds;
               box.set(0.0F, 0.0F, (float)child.getWidth(), (float)child.getHeight());
               // mapRect yields the axis-aligned bounds of the transformed child, e.g. a 100x50
               // child rotated 90° maps to a 50x100 box around its pivot. offset then moves that
               // box to the child's position in this layout.
               child.getMatrix().mapRect(box);
               box.offset((float)child.getLeft(), (float)child.getTop());
               int left = loc[0];
               int top = loc[1];
               // Left and top are truncated while right and bottom are rounded up, so the removed
               // rectangle errs outward on the right and bottom edges.
               region.op(left + (int)box.left, top + (int)box.top,
                       left + (int)((float)Math.ceil(box.right)),
                       top + (int)((float)Math.ceil(box.bottom)),
                       Region.Op.DIFFERENCE);
            }
         }
      }

      return gathered;
	default:
		return super.gatherTransparentRegion(region);
	   }
   }
   
}
