package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Draws a still bitmap into the item's transport box; items in "video" mode draw nothing here.
 * isVisible, isReady and matches always return false.
 */
public final class ArtworkDrawable implements OverlayLayer {
    public final PlaybackItem fi;
    public final Function0 source;
    /**
     * Flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG.
     */
    public final Paint paint = new Paint(3);

    public ArtworkDrawable(PlaybackItem fi, MenuAction source) {
        Intrinsics.checkNotNullParameter(fi, "fi");
        this.fi = fi;
        this.source = source;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final void draw(Canvas canvas, int width, int height, String lang, DrawRequest animation) {
        float designWidth;
        Bitmap bitmap;
        float designHeight;
        Intrinsics.checkNotNullParameter(lang, "lang");
        PlaybackItem fi = this.fi;
        if (!Intrinsics.areEqual(fi.mode, "video")) {
            Paint paint = PlaybackItem.paint;
            Bitmap bitmap2 = (Bitmap) this.source.invoke();
            Paint paint2 = this.paint;
            Intrinsics.checkNotNullParameter(paint2, "paint");
            FiBox transport = fi.box;
            Intrinsics.checkNotNullParameter(transport, "box");
            // A null or zero-sized bitmap draws nothing.
            if (bitmap2 != null && bitmap2.getWidth() > 0 && bitmap2.getHeight() > 0) {
                if (height > width) {
                    designWidth = 1080.0f;
                } else {
                    designWidth = 1920.0f;
                }
                if (height > width) {
                    designHeight = 1920.0f;
                } else {
                    designHeight = 1080.0f;
                }
                float heightF = (float) height;
                // The box is scaled from the design space without a centring offset.
                float scale = Math.min((float) width / designWidth, heightF / designHeight);
                FiBox box = PlayerUtil.fitBoxAspect(transport, bitmap2.getWidth(), bitmap2.getHeight());
                // Fade in over the first 420 ms.
                float clamp = RangesKt.coerceIn(animation.time / 420.0f, 0.0f, 1.0f);
                RectF rectF = new RectF(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale);
                float priority = fi.weight;
                // A non-positive priority draws square corners. A positive priority is a corner
                // radius in design units, scaled like the box. Example: at 210 ms elapsed, clamp
                // is 0.5 and alpha is 127.
                if (priority <= 0.0f) {
                    paint2.setAlpha((int) (clamp * 255.0f));
                    canvas.drawBitmap(bitmap2, null, rectF, paint2);
                    paint2.setAlpha(255);
                    bitmap = bitmap2;
                } else {
                    priority *= scale;
                    Paint paint3 = PlaybackItem.paint;
                    // The shadow is cast by a black round rect drawn with the shared paint. Its
                    // alpha tops out at 150, while the image reaches 255.
                    paint3.setShadowLayer(
                            44.0f * scale,
                            0.0f,
                            20.0f * scale,
                            Color.argb((int) (clamp * 150.0f), 0, 0, 0));
                    int alpha = (int) (clamp * 255.0f);
                    paint3.setColor(Color.argb(alpha, 0, 0, 0));
                    canvas.drawRoundRect(rectF, priority, priority, paint3);
                    Matrix matrix = new Matrix();
                    RectF rectF2 = new RectF(0.0f, 0.0f, bitmap2.getWidth(), bitmap2.getHeight());
                    Matrix.ScaleToFit scaleToFit = Matrix.ScaleToFit.FILL;
                    bitmap = bitmap2;
                    // FILL stretches the whole bitmap onto the rect; fitBoxAspect has already
                    // matched the rect to the bitmap's aspect.
                    matrix.setRectToRect(rectF2, rectF, scaleToFit);
                    Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                    BitmapShader bitmapShader = new BitmapShader(bitmap, tileMode, tileMode);
                    bitmapShader.setLocalMatrix(matrix);
                    Shader shader = paint2.getShader();
                    paint2.setShader(bitmapShader);
                    paint2.setAlpha(alpha);
                    canvas.drawRoundRect(rectF, priority, priority, paint2);
                    // The previous shader and full alpha are restored, so the square-corner path
                    // can reuse the same paint.
                    paint2.setShader(shader);
                    paint2.setAlpha(255);
                }
            }
        }
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean matches(String lang) {
        Intrinsics.checkNotNullParameter(lang, "lang");
        return false;
    }
}
