/*
 * Draws one dot per call at the given x and y, as a two-argument callback over the owner's shared
 * fill paint. The dot is white when filled and OverlayUi.GREEN otherwise, with a radius of 7
 * scaled by the owner's density, e.g. 21 pixels at density 3.
 */
package app.overlay;

import android.graphics.Canvas;


import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DotDrawer extends Lambda implements Function2 {
    public final ArcPicker owner;
    public final boolean filled;
    public final Canvas canvas;

    public DotDrawer(ArcPicker arcPicker, boolean filled, Canvas canvas) {
        super(2);
        this.owner = arcPicker;
        this.filled = filled;
        this.canvas = canvas;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        float x = ((Number) obj).floatValue();
        float y = ((Number) obj2).floatValue();
        owner.fillPaint.setColor(this.filled ? -1 : OverlayUi.GREEN);
        this.canvas.drawCircle(x, y, 7.0f * owner.density, owner.fillPaint);
        return Unit.INSTANCE;
    }
}
