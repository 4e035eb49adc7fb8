/*
 * Draws one menu item's icon at the x and y it is called with, on the canvas captured when it was
 * built. The icon size is 46 times the style's density. The stored i and the style's paint, clip
 * path and clip bounds go straight to OverlayUi.drawIcon, and the call returns Unit.
 */
package app.overlay;

import android.graphics.Canvas;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

public final class RingSegmentRenderer extends Lambda implements Function2 {

    public final Canvas requestLabelDraw;
    public final MenuItem2 $menu;
    public final ArcPicker style;
    public final int i;

    public RingSegmentRenderer(Canvas canvas, MenuItem2 item2, ArcPicker ringStyle, int index) {
        // The 2 passed to super declares the function's arity, matching the two coordinates.
        super(2);
        this.requestLabelDraw = canvas;
        this.$menu = item2;
        this.style = ringStyle;
        this.i = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both arguments may be any Number, and each is converted to float.
        float x = ((Number) obj).floatValue();
        float y = ((Number) obj2).floatValue();
        OverlayUi.drawIcon(this.requestLabelDraw, this.$menu.icon, x, y, this.style.density * 46.0f, this.i, this.style.highlightPaint, this.style.clipPath, this.style.clipBounds);
        return Unit.INSTANCE;
    }
}
