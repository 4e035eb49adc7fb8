/*
 * Computes pixel rasters for a blurred group filter. A rectangle in unscaled units is scaled,
 * snapped outward to whole pixels and grown by a halo wide enough for the blur. The result is a
 * BoxGeometry whose origin is mapped back to unscaled units and whose width and height are in
 * pixels. groupFilterRaster covers the whole padded bounds, while groupFilterWindow covers only
 * the part near a visible window, clipped to those same padded bounds. Both reject a non-finite or
 * non-positive scale and cap the raster size; the window variant also passes every coordinate
 * through hasValidBounds and scaledCoordinate first.
 */
package app.overlay;

import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.internal.Intrinsics;

public abstract class FilterRasterBounds {
    public static final AtomicLong nextId = new AtomicLong();

    public static BoxGeometry groupFilterRaster(RectF bounds, float scale, float blurDpToPx) {
        double x0;
        double y0;
        double x1;
        double y1;
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        if (Float.isNaN(scale) || Float.isInfinite(scale) || !(scale > 0.0f)) {
            throw new IllegalArgumentException("group filter has invalid raster scale".toString());
        }
        // The halo is three times the blur in pixels, rounded up, plus two pixels of slack; for
        // example blur 4 at scale 1.5 gives ceil(18) + 2 = 20 pixels on every side.
        double pad = ((double) ((float) Math.ceil((double) ((blurDpToPx * scale) * ((float) 3.0d))))) + 2;
        // Low edges are floored and high edges ceiled so that partially covered pixels are inside
        // the raster.
        x0 = Math.floor(((double) bounds.left) * ((double) scale));
        y0 = Math.floor(((double) bounds.top) * ((double) scale));
        x1 = Math.ceil(((double) bounds.right) * ((double) scale));
        y1 = Math.ceil(((double) bounds.bottom) * ((double) scale));
        double paddedX0 = x0 - pad;
        double paddedY0 = y0 - pad;
        double paddedX1 = x1 + pad;
        double paddedY1 = y1 + pad;
        double rasterWidth = paddedX1 - paddedX0;
        double rasterHeight = paddedY1 - paddedY0;
        // Width times height times four may be at most 12,582,912, which is 3,145,728 pixels, the
        // same pixel cap the window variant uses; a 1000 by 1000 raster passes, while 2000 by 2000
        // throws.
        if (Double.isNaN(rasterWidth) || Double.isInfinite(rasterWidth) || Double.isNaN(rasterHeight) || Double.isInfinite(rasterHeight) || !(rasterWidth > 0.0d) || !(rasterHeight > 0.0d) || !((rasterWidth * rasterHeight) * ((double) 4) <= 1.2582912E7d)) {
            throw new IllegalArgumentException("group filter exceeds bounded raster size".toString());
        }
        // The origin divides the padded pixel edge by scale, so pixel 0 of the raster lines up
        // with paddedX0. The int casts lose nothing because the padded edges are whole numbers.
        return new BoxGeometry((float) (paddedX0 / scale), (float) (paddedY0 / scale), (int) rasterWidth, (int) rasterHeight, scale);
    }

    public static BoxGeometry groupFilterWindow(RectF bounds, RectF window, float scale, float blurDpToPx) {
        double x0;
        double y0;
        double x1;
        double y1;
        double windowLeft;
        double windowTop;
        double windowRight;
        double windowBottom;
        double paddedWindowLeft;
        double paddedWindowTop;
        double paddedWindowRight;
        double paddedWindowBottom;
        double rasterWidth;
        double rasterHeight;
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        // Unlike groupFilterRaster, this variant also requires blur to be finite and between 0 and
        // 32.
        if (Float.isNaN(scale) || Float.isInfinite(scale) || !(scale > 0.0f) || Float.isNaN(blurDpToPx) || Float.isInfinite(blurDpToPx) || !(0.0f <= blurDpToPx) || !(blurDpToPx <= 32.0f)) {
            throw new IllegalArgumentException("group filter has invalid window scale or blur".toString());
        }
        if (!hasValidBounds(bounds) || !hasValidBounds(window)) {
            throw new IllegalArgumentException("group filter has invalid window bounds".toString());
        }
        // After the validity check, empty means zero width or height, so there is nothing to draw
        // and null is returned instead of a raster.
        if (bounds.isEmpty() || window.isEmpty()) {
            return null;
        }
        double pad = ((double) ((float) Math.ceil((double) ((blurDpToPx * scale) * ((float) 3.0d))))) + 2;
        // Keeping the halo at or below 2^40 means adding it to coordinates capped at 2^50 stays
        // exact in double arithmetic.
        if (Double.isNaN(pad) || Double.isInfinite(pad) || !(pad <= 1.099511627776E12d)) {
            throw new IllegalArgumentException("group filter has invalid window halo".toString());
        }
        // x0..x1 and y0..y1 are the padded pixel bounds of the whole group, the same box
        // groupFilterRaster would produce.
        x0 = Math.floor(scaledCoordinate(scale, bounds.left)) - pad;
        y0 = Math.floor(scaledCoordinate(scale, bounds.top)) - pad;
        x1 = Math.ceil(scaledCoordinate(scale, bounds.right)) + pad;
        y1 = Math.ceil(scaledCoordinate(scale, bounds.bottom)) + pad;
        windowLeft = scaledCoordinate(scale, window.left);
        windowTop = scaledCoordinate(scale, window.top);
        windowRight = scaledCoordinate(scale, window.right);
        windowBottom = scaledCoordinate(scale, window.bottom);
        // A window that only touches or lies outside the padded group bounds yields null.
        if (windowRight <= x0 || windowBottom <= y0 || windowLeft >= x1 || windowTop >= y1) {
            return null;
        }
        // The overlap of window and padded bounds is snapped outward and grown by the halo again,
        // so blur from content just outside the window still reaches its edge; the result is then
        // clamped back inside the padded bounds. For example, scale 2 and blur 1 give pad 8:
        // bounds 0..100 become -8..208, window 50..60 becomes 100..120, padded to 92..128, for a
        // width of 36.
        paddedWindowLeft = Math.floor(Math.max(x0, windowLeft)) - pad;
        paddedWindowTop = Math.floor(Math.max(y0, windowTop)) - pad;
        paddedWindowRight = Math.ceil(Math.min(x1, windowRight)) + pad;
        paddedWindowBottom = Math.ceil(Math.min(y1, windowBottom)) + pad;
        double paddedX0 = Math.max(x0, paddedWindowLeft);
        double paddedY0 = Math.max(y0, paddedWindowTop);
        double paddedX1 = Math.min(x1, paddedWindowRight);
        double paddedY1 = Math.min(y1, paddedWindowBottom);
        rasterWidth = paddedX1 - paddedX0;
        rasterHeight = paddedY1 - paddedY0;
        // The pixel count alone is capped at 3,145,728, which is exactly 2048 by 1536.
        if (!(rasterWidth > 0.0d) || !(rasterHeight > 0.0d) || !(rasterWidth <= ((double) Integer.MAX_VALUE)) || !(rasterHeight <= ((double) Integer.MAX_VALUE)) || !(rasterWidth * rasterHeight <= 3145728.0d)) {
            throw new IllegalArgumentException("group filter window exceeds bounded raster size".toString());
        }
        float originX = (float) (paddedX0 / scale);
        float originY = (float) (paddedY0 / scale);
        if (Float.isNaN(originX) || Float.isInfinite(originX) || Float.isNaN(originY) || Float.isInfinite(originY)) {
            throw new IllegalArgumentException("group filter has invalid window origin".toString());
        }
        return new BoxGeometry(originX, originY, (int) rasterWidth, (int) rasterHeight, scale);
    }

    /**
     * Scales one coordinate in double precision and rejects magnitudes beyond 2^50, so later
     * floor, ceil and halo arithmetic works on exactly represented whole numbers.
     */
    public static final double scaledCoordinate(float scale, float coordinate) {
        double scaled = (double) coordinate * scale;
        if (Double.isNaN(scaled) || Double.isInfinite(scaled) || !(Math.abs(scaled) <= 1.125899906842624E15d)) {
            throw new IllegalArgumentException("group filter window coordinate exceeds integer precision".toString());
        }
        return scaled;
    }

    /**
     * True when all four edges are finite and the rectangle is not inverted; a zero width or
     * height still counts as valid.
     */
    public static final boolean hasValidBounds(RectF rect) {
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;
        if (Float.isNaN(left) || Float.isInfinite(left) || Float.isNaN(top) || Float.isInfinite(top) || Float.isNaN(right) || Float.isInfinite(right) || Float.isNaN(bottom) || Float.isInfinite(bottom)) {
            return false;
        }
        return rect.right >= rect.left && rect.bottom >= rect.top;
    }
}
