/*
 * Draws a path, shifted by a fixed offset, onto the canvas it is called with. When the owning
 * GradientSpec has a colorSource it fills with the first color only; otherwise it fills through
 * the shader from createShader. In both cases the paint alpha is scaled by the alpha factor.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

public final class PathShaderFunction extends Lambda implements Function1 {
    public final int[] colors;
    public final float alpha;
    public final float offsetX;
    public final float shaderX;
    public final float offsetY;
    public final float shaderY;
    public final Path path;
    public final GradientSpec owner;

    public PathShaderFunction(GradientSpec gradientSpec, int[] colors, float shaderX, float shaderY, float alpha, float offsetX, float offsetY, Path path) {
        super(1);
        this.owner = gradientSpec;
        this.colors = colors;
        this.shaderX = shaderX;
        this.shaderY = shaderY;
        this.alpha = alpha;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.path = path;
    }

    @Override
    public final Object invoke(Object obj) {
        Canvas canvas = (Canvas) obj;
        Intrinsics.checkNotNullParameter(canvas, "c");
        Paint paint = new Paint(5);
        paint.setStyle(Paint.Style.FILL);
        if (owner.colorSource != null) {
            paint.setColor(colors[0]);
        } else {
            // A white color lets the shader show through unchanged and gives the alpha step below
            // a full 255 to scale.
            paint.setColor(-1);
            paint.setShader(owner.createShader(shaderX, shaderY, colors));
        }
        // For example alpha 0.5 on a color of alpha 255 gives 127; the clamp keeps factors above 1
        // within 255.
        paint.setAlpha(RangesKt.coerceIn((int) (Color.alpha(paint.getColor()) * alpha), 0, 255));
        int iSave = canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(iSave);
        return Unit.INSTANCE;
    }
}
