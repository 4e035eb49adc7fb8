/*
 * Sprite that paints a bitmap inside a circle, rounded-rectangle or plain-rectangle mask, with an
 * optional stroke border. The first draw builds the clip and border paths from the sprite's width
 * and height. Each later draw asks the owner's resource cache for the bitmap until it gets one or
 * a validation fails. A found bitmap is drawn in one of three ways: through slice rectangles,
 * through a scaled cover shader, or centred with contain scaling. With no bitmap, the mask is
 * filled with a palette colour. An optional colour filter moves one source channel into alpha and
 * only accepts opaque ARGB_8888 sources of matching width.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import kotlin.ranges.RangesKt;


public final class ClippedImage extends Sprite {
    public final SceneRenderer owner;
    public final String url;
    public final String fit;
    public final String mask;
    public final float cornerRadius;
    public final float alignX;
    public final float alignY;
    public final SlotWeight fill;
    public final Effect stroke;
    public final SliceSpec slice;
    public final ColorMatrixColorFilter colorFilter;
    public final Matrix matrix = new Matrix();
    public final Path clipPath = new Path();
    public final Path borderPath = new Path();
    public Bitmap bitmap;
    public BitmapShader shader;
    public Rect[] sliceRects;
    public RectF[] sliceDests;
    public boolean failed;
    public boolean layoutBuilt;

    public ClippedImage(SceneRenderer owner, String url, String fit, String mask, float cornerRadius,
                 float alignX, float alignY, SlotWeight fill, Effect stroke, SliceSpec slice,
                 Integer alphaSourceChannel) {
        this.owner = owner;
        this.url = url;
        this.fit = fit;
        this.mask = mask;
        this.cornerRadius = cornerRadius;
        this.alignX = alignX;
        this.alignY = alignY;
        this.fill = fill;
        this.stroke = stroke;
        this.slice = slice;
        ColorMatrixColorFilter filter;
        if (alphaSourceChannel != null) {
            // Output alpha is taken from the chosen source channel; all color outputs are zero.
            float[] values = new float[20];
            // Index 15 starts the alpha row of the 4x5 colour matrix, so a channel of 0 takes
            // alpha from red, 1 from green, 2 from blue and 3 from alpha itself.
            values[alphaSourceChannel + 15] = 1f;
            filter = new ColorMatrixColorFilter(new ColorMatrix(values));
        } else {
            filter = null;
        }
        colorFilter = filter;
    }

    @Override
    public final void draw(Canvas canvas, float opacity, float cornerScale) {
        // The paths are built only once, using the width and height current at the first draw.
        if (!layoutBuilt) buildPaths();
        // The cache lookup is repeated on every draw while the bitmap is still null, unless an
        // earlier validation has set failed.
        ensureBitmap();
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            // With no bitmap and no fill, nothing is painted here, but the stroke below is still
            // drawn.
            if (fill != null) {
                owner.fillPaint.reset();
                Paint paint = owner.fillPaint;
                paint.setAntiAlias(true);
                paint.setColor(fill.computeSlotIndex(owner.palette, opacity));
                canvas.drawPath(clipPath, paint);
            }
        } else if (slice != null) {
            Rect[] sourceRects = sliceRects;
            RectF[] destinations = sliceDests;
            owner.fillPaint.reset();
            Paint paint = owner.fillPaint;
            // Anti-aliasing is turned on only when there is exactly one slice.
            paint.setAntiAlias(sourceRects.length == 1);
            paint.setFilterBitmap(true);
            // Opacity 0..1 maps to an alpha of 0..255, clamped at both ends; for example, 0.5
            // gives (int)127.5 = 127.
            paint.setAlpha(RangesKt.coerceIn((int)(255f * opacity), 0, 255));
            paint.setColorFilter(colorFilter);
            for (int index = 0; index < sourceRects.length; index++) {
                canvas.drawBitmap(bitmap, sourceRects[index], destinations[index], paint);
            }
        } else if (shader != null) {
            owner.fillPaint.reset();
            Paint paint = owner.fillPaint;
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setShader(shader);
            paint.setAlpha(RangesKt.coerceIn((int)(255f * opacity), 0, 255));
            paint.setColorFilter(colorFilter);
            canvas.drawPath(clipPath, paint);
        } else {
            // Contain fit uses the smaller ratio so the whole image fits inside. For example, an
            // 800x800 bitmap in a 400x200 sprite gets scale min(0.5, 0.25)=0.25 and is drawn
            // 200x200 at (100,0)-(300,200).
            float scale = Math.min(width / bitmap.getWidth(), height / (float)bitmap.getHeight());
            float drawWidth = bitmap.getWidth() * scale;
            float drawHeight = bitmap.getHeight() * scale;
            owner.boundsA.set((width - drawWidth) / 2f, (height - drawHeight) / 2f,
                (width + drawWidth) / 2f, (height + drawHeight) / 2f);
            Paint paint = owner.fillPaint;
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setAlpha(RangesKt.coerceIn((int)(255f * opacity), 0, 255));
            paint.setColorFilter(colorFilter);
            int saved = canvas.save();
            // With the "rect" mask the centred image already lies inside the bounds, so the clip
            // is skipped.
            if (!"rect".equals(mask)) canvas.clipPath(clipPath);
            canvas.drawBitmap(bitmap, null, owner.boundsA, paint);
            canvas.restoreToCount(saved);
        }
        // The owner's fillPaint is reused for the stroke, so the image's colour filter is cleared
        // before the stroke is drawn.
        if (colorFilter != null) owner.fillPaint.setColorFilter(null);
        if (stroke != null) {
            SceneRenderer.applyStroke(owner, owner.fillPaint, stroke, opacity);
            canvas.drawPath(borderPath, owner.fillPaint);
        }
    }

    /**
     * Paths are appended rather than reset, which is why layoutBuilt is set first and draw calls
     * this only while that flag is false. The border path is inset by half the stroke width so the
     * whole stroke stays inside the bounds, and the rounded corner radius shrinks by the same
     * inset down to a floor of 0; for example, radius 10 with stroke width 4 gives radius 8.
     */
    public final void buildPaths() {
        layoutBuilt = true;
        RectF output = new RectF(0f, 0f, width, height);
        if ("circle".equals(mask)) {
            clipPath.addOval(output, Path.Direction.CW);
        } else if ("rounded".equals(mask)) {
            clipPath.addRoundRect(output, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            clipPath.addRect(output, Path.Direction.CW);
        }
        if (slice != null) {
            // One slice: the whole source, sliceY high (its width is set when the bitmap comes),
            // drawn over the whole output.
            sliceRects = new Rect[] {new Rect(0, 0, 0, slice.sliceY)};
            sliceDests = new RectF[] {new RectF(output)};
        }
        if (stroke != null) {
            float inset = stroke.width / 2f;
            output.set(inset, inset, width - inset, height - inset);
            if ("circle".equals(mask)) {
                borderPath.addOval(output, Path.Direction.CW);
            } else if ("rounded".equals(mask)) {
                borderPath.addRoundRect(output, Math.max(0f, cornerRadius - inset),
                    Math.max(0f, cornerRadius - inset), Path.Direction.CW);
            } else {
                borderPath.addRect(output, Path.Direction.CW);
            }
        }
    }

    /**
     * Non-strict mode is used here, so a bad bitmap marks the sprite failed instead of throwing,
     * and every later call returns false at once. Returns whether a bitmap is now held.
     */
    public final boolean ensureBitmap() {
        if (failed) return false;
        if (bitmap == null && url != null && owner.resources != null) {
            Bitmap shared = owner.resources.getCached(url);
            if (shared != null) {
                // Slice mode passes any cached bitmap on, because applySliceBitmap does its own
                // size checks. Cover mode first drops empty bitmaps.
                if (slice != null) applySliceBitmap(shared, false);
                else if (shared.getWidth() > 0 && shared.getHeight() > 0) applyCoverBitmap(shared, false);
            }
        }
        return bitmap != null;
    }

    /**
     * With fit "contain" the bitmap is stored but no shader is made, so draw falls through to the
     * centred contain branch.
     */
    public final void applyCoverBitmap(Bitmap source, boolean strict) {
        if (!validateBitmap(source, strict)) return;
        bitmap = source;
        if (!"contain".equals(fit)) {
            BitmapShader created = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Cover fit uses the larger ratio so the image fills both sides. alignX/alignY then
            // place the overflow, where 0 pins the image to the start, 1 to the end and 0.5
            // centres it. For example, a 100x100 source in a 400x200 sprite gets scale 4, is drawn
            // 400x400, and y = -200*0.5 = -100 when alignY is 0.5.
            float scale = Math.max(width / source.getWidth(), height / (float)source.getHeight());
            float x = (width - source.getWidth() * scale) * alignX;
            float y = (height - source.getHeight() * scale) * alignY;
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(x, y);
            created.setLocalMatrix(matrix);
            shader = created;
        }
    }

    /**
     * The decoded height must equal sliceY exactly and the width must be positive. In strict mode
     * a mismatch throws; otherwise it sets failed. The slice rectangles' right edges are set to
     * the source width only if buildPaths has already created them.
     */
    public final void applySliceBitmap(Bitmap source, boolean strict) {
        SliceSpec spec = slice;
        if (spec == null) return;
        if (!validateBitmap(source, strict)) return;
        if (source.getHeight() != spec.sliceY || source.getWidth() <= 0) {
            String message = "slice_y decoded source height " + source.getHeight()
                + " does not match " + spec.sliceY;
            if (strict) throw new IllegalArgumentException(message);
            failed = true;
            return;
        }
        bitmap = source;
        if (sliceRects != null) {
            for (Rect rect : sliceRects) rect.right = source.getWidth();
        }
    }

    /**
     * Validation applies only when a colour filter exists. The checks run in order (config, exact
     * width, then for cover mode a minimum height, then a per-pixel opacity scan), and the first
     * one that fails decides the message. Strict callers get an exception; others get false with
     * failed set.
     */
    public final boolean validateBitmap(Bitmap source, boolean strict) {
        if (colorFilter == null) return true;
        String error = null;
        if (source.getConfig() != Bitmap.Config.ARGB_8888) {
            error = "requires ARGB_8888";
        } else if (source.getWidth() != (int) width) {
            error = "decoded width does not match logical width";
        } else if (slice == null && source.getHeight() < height) {
            error = "cover source is shorter than target";
        } else {
            int[] row = new int[source.getWidth()];
            // Rows are read one at a time into a buffer one row wide. The inner break stops the
            // current row, and the error check in the loop condition stops the scan of the
            // remaining rows.
            for (int y = 0; error == null && y < source.getHeight(); y++) {
                source.getPixels(row, 0, source.getWidth(), 0, y, source.getWidth(), 1);
                for (int x = 0; x < row.length; x++) {
                    // Shifting the ARGB pixel right by 24 leaves its alpha byte, which must be
                    // exactly 255.
                    if ((row[x] >>> 24) != 0xFF) {
                        error = "requires actual opaque A255 pixels";
                        break;
                    }
                }
            }
        }
        if (error == null) return true;
        IllegalArgumentException exception = new IllegalArgumentException("alpha_channel " + error);
        if (strict) throw exception;
        failed = true;
        return false;
    }

}
