/*
 * Supplies a fixed rounded-rectangle outline whose bounds and corner radius are set once at
 * construction and reused for every view it is asked about.
 */
package app.overlay;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.jvm.internal.Intrinsics;

public final class RoundRectOutline extends ViewOutlineProvider {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final float radius;

    public RoundRectOutline(int left, int top, int right, int bottom, float radius) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(outline, "o");
        // The view's own size is ignored, so the stored bounds must already match the view in its
        // local coordinates.
        outline.setRoundRect(this.left, this.top, this.right, this.bottom, this.radius);
    }
}
