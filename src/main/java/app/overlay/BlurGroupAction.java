/*
 * Implements a one-argument callback whose behaviour is picked by variant. Variant 0 passes an
 * integer on to ChannelOverlay.bindItemLabel together with the captured list, layout, text view
 * and string. Any other variant renders a filter group into the given bitmap. It draws each child
 * sprite through SceneRenderer.drawLayer onto a canvas mapped by BoxGeometry, then applies a
 * separable Gaussian blur and a brightness multiplier to the bitmap's pixels in place. The four
 * captured fields are untyped and are cast differently per variant, so the constructor arguments
 * must match the variant chosen.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;

public final class BlurGroupAction extends Lambda implements Function1 {

    /**
     * Selects the branch in invoke: 0 binds a label, and any other value runs the bitmap filter.
     */
    public final int variant;

    /**
     * Cast to ArrayList in variant 0 and to BoxGeometry otherwise.
     */
    public final Object source;

    /**
     * Cast to LinearLayout in variant 0 and to SceneRenderer otherwise.
     */
    public final Object target;

    /**
     * Cast to TextView in variant 0 and to FilterGroup otherwise.
     */
    public final Object content;

    /**
     * Cast to String in variant 0 and to Filter otherwise.
     */
    public final Object setting;

    public BlurGroupAction(Object source, Object target, Object content, Object setting, int variant) {
        super(1);
        this.variant = variant;
        this.source = source;
        this.target = target;
        this.content = content;
        this.setting = setting;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.variant) {
            case 0: {
                // The argument must be a Number here; any other type fails with
                // ClassCastException.
                int intValue = ((Number) arg).intValue();
                LinearLayout linearLayout = (LinearLayout) this.target;
                ChannelOverlay.bindItemLabel((ArrayList) this.source, linearLayout, (TextView) this.content, (String) this.setting, intValue);
                return Unit.INSTANCE;
            }
            default: {
                Bitmap bitmap = (Bitmap) arg;
                Intrinsics.checkNotNullParameter(bitmap, "out");
                // Drawing goes straight into the caller's bitmap, which is then read back and
                // rewritten in place.
                Canvas canvas = new Canvas(bitmap);
                BoxGeometry boxGeometry = (BoxGeometry) this.source;
                float scale = boxGeometry.scale;
                // Scaling then translating maps a scene point (x, y) to bitmap pixel ((x - left) *
                // scale, (y - top) * scale), so the box's top-left corner lands at the origin.
                canvas.scale(scale, scale);
                canvas.translate(-boxGeometry.left, -boxGeometry.top);
                SceneRenderer sceneRenderer = (SceneRenderer) this.target;
                boolean wasReady = sceneRenderer.ready;
                // ready is forced true only while the children draw, and the finally block
                // restores the earlier value even if drawLayer throws.
                sceneRenderer.ready = true;
                try {
                    for (Sprite sprite : (ArrayList<Sprite>) ((FilterGroup) this.content).children) {
                        Intrinsics.checkNotNull(sprite);
                        SceneRenderer.drawLayer(sceneRenderer, sprite, canvas, 1.0f, 0.0f, 56);
                    }
                } finally {
                    sceneRenderer.ready = wasReady;
                }
                AtomicLong counter = FilterRasterBounds.nextId;
                Filter filter = (Filter) this.setting;
                // The blur radius is given in scene units and is scaled to bitmap pixels, so
                // blurPx 2 at scale 1.5 gives a radius of 3.
                float radius = filter.blurPx * boxGeometry.scale;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Caps width * height * 4, computed in long so large sizes cannot overflow int
                // before the check; 2048 x 1536 gives exactly 12582912 and is still allowed.
                if ((long) width * height * 4 > 12582912L) {
                    throw new IllegalArgumentException("group filter exceeds bounded raster size");
                }
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                float brightness = filter.brightness;
                if (radius > 0.0f) {
                    // The kernel reaches three radii to each side, rounded up: radius 1.5 gives
                    // reach 5 and an 11-tap kernel.
                    int reach = (int) ((float) Math.ceil(radius * 3.0f));
                    int kernelSize = (reach * 2) + 1;
                    float[] kernel = new float[kernelSize];
                    for (int k = 0; k < kernelSize; k++) {
                        double offset = k - reach;
                        double sigma = radius;
                        // Unnormalised Gaussian weight exp(-d^2 / (2 sigma^2)) with sigma equal to
                        // the radius; the centre tap is 1.
                        kernel[k] = (float) Math.exp(((-offset) * offset) / (2.0d * sigma * sigma));
                    }
                    float kernelSum = 0.0f;
                    for (int k = 0; k < kernelSize; k++) {
                        kernelSum += kernel[k];
                    }
                    for (int k = 0; k < kernelSize; k++) {
                        // Dividing by the sum makes the taps add to 1, so a fully covered region
                        // keeps its alpha and colour.
                        kernel[k] = kernel[k] / kernelSum;
                    }
                    // Horizontal pass: alpha-weighted sums of alpha, red, green and blue per pixel.
                    float[] rowBlur = new float[pixels.length * 4];
                    for (int row = 0; row < height; row++) {
                        // opaqueInWindow counts pixels with nonzero alpha in columns col - reach
                        // to col + reach. It is seeded with columns 0 to reach, clipped to the
                        // row, and a zero-width row skips the count.
                        int lastInWindow = Math.min(reach, width - 1);
                        int opaqueInWindow = 0;
                        if (lastInWindow >= 0) {
                            int col = 0;
                            int count = 0;
                            while (true) {
                                if ((pixels[(row * width) + col] >>> 24) != 0) {
                                    count++;
                                }
                                if (col == lastInWindow) {
                                    break;
                                } else {
                                    col++;
                                }
                            }
                            opaqueInWindow = count;
                        }
                        for (int col = 0; col < width; col++) {
                            // A window with no covered pixel would sum to zero, so the work is
                            // skipped and rowBlur keeps the zeros a new array holds.
                            if (opaqueInWindow > 0) {
                                int index = (row * width) + col;
                                int toEdge = (width - 1) - col;
                                // from and to clip the window at the row ends, so near an edge
                                // only part of the kernel is used and it is not renormalised.
                                int from = Math.max(-reach, -col);
                                int to = Math.min(reach, toEdge);
                                float alphaSum = 0.0f;
                                float redSum = 0.0f;
                                float greenSum = 0.0f;
                                float blueSum = 0.0f;
                                if (from <= to) {
                                    int offset = from;
                                    while (true) {
                                        int pixel = pixels[index + offset];
                                        // Each tap is weighted by the pixel's alpha, so colour
                                        // sums are alpha-premultiplied and transparent pixels add
                                        // nothing; dividing by 255 keeps each colour as a 0..1
                                        // fraction times that weight.
                                        float weight = kernel[offset + reach] * (pixel >>> 24);
                                        alphaSum += weight;
                                        redSum += (((pixel >>> 16) & 255) * weight) / 255.0f;
                                        greenSum += (((pixel >>> 8) & 255) * weight) / 255.0f;
                                        blueSum += (weight * (pixel & 255)) / 255.0f;
                                        if (offset == to) {
                                            break;
                                        } else {
                                            offset++;
                                        }
                                    }
                                }
                                int base = index * 4;
                                rowBlur[base] = alphaSum;
                                rowBlur[base + 1] = redSum;
                                rowBlur[base + 2] = greenSum;
                                rowBlur[base + 3] = blueSum;
                            }
                            // Slides the window one column for col + 1: the column leaving on the
                            // left is dropped and the one entering on the right is added.
                            int leaving = col - reach;
                            if (leaving >= 0 && (pixels[(row * width) + leaving] >>> 24) != 0) {
                                opaqueInWindow--;
                            }
                            int entering = col + reach + 1;
                            if (entering < width && (pixels[(row * width) + entering] >>> 24) != 0) {
                                opaqueInWindow++;
                            }
                        }
                    }
                    // Vertical pass: columns without any covered sample in reach become transparent.
                    int[] columnCounts = new int[width];
                    // columnCounts[col] counts rows in the current vertical window whose
                    // horizontal alpha sum is positive, seeded with rows 0 to reach.
                    int lastRowInWindow = Math.min(reach, height - 1);
                    if (lastRowInWindow >= 0) {
                        for (int row = 0; row < height; row++) {
                            for (int col = 0; col < width; col++) {
                                if (rowBlur[((row * width) + col) * 4] > 0.0f) {
                                    columnCounts[col] = columnCounts[col] + 1;
                                }
                            }
                            if (row == lastRowInWindow) {
                                break;
                            }
                        }
                    }
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            // No row within reach has any alpha in this column, so the output
                            // pixel is cleared without summing.
                            if (columnCounts[col] == 0) {
                                pixels[(row * width) + col] = 0;
                            } else {
                                int rowStart = row * width;
                                int base = (rowStart + col) * 4;
                                int toEdge = (height - 1) - row;
                                int stride = width * 4;
                                int from = Math.max(-reach, -row);
                                int to = Math.min(reach, toEdge);
                                float alphaSum = 0.0f;
                                float redSum = 0.0f;
                                float greenSum = 0.0f;
                                float blueSum = 0.0f;
                                if (from <= to) {
                                    int offset = from;
                                    while (true) {
                                        // Each offset steps by one row of rowBlur, that is width *
                                        // 4 floats.
                                        int sample = (offset * stride) + base;
                                        float weight = kernel[offset + reach];
                                        alphaSum += rowBlur[sample] * weight;
                                        redSum += rowBlur[sample + 1] * weight;
                                        greenSum += rowBlur[sample + 2] * weight;
                                        blueSum += rowBlur[sample + 3] * weight;
                                        if (offset == to) {
                                            break;
                                        } else {
                                            offset++;
                                        }
                                    }
                                }
                                // After both passes alphaSum is on the 0..255 scale, so once
                                // rounded and clamped it becomes the output alpha.
                                int alphaByte = RangesKt.coerceIn(MathKt.roundToInt(alphaSum), 0, 255);
                                if (alphaByte == 0 || alphaSum <= 0.0f) {
                                    pixels[rowStart + col] = 0;
                                } else {
                                    // Dividing the premultiplied colour sums by alphaSum recovers
                                    // the average colour of the covered samples, scaled by 255 and
                                    // brightness. With two equal taps over an opaque pure red
                                    // pixel and a transparent one, alphaSum and redSum are both
                                    // 127.5, so factor is 2: red stays 255 at brightness 1 while
                                    // alpha becomes 128.
                                    float factor = (brightness * 255.0f) / alphaSum;
                                    pixels[rowStart + col] = (alphaByte << 24)
                                            | (RangesKt.coerceIn(MathKt.roundToInt(redSum * factor), 0, 255) << 16)
                                            | (RangesKt.coerceIn(MathKt.roundToInt(greenSum * factor), 0, 255) << 8)
                                            | RangesKt.coerceIn(MathKt.roundToInt(blueSum * factor), 0, 255);
                                }
                            }
                        }
                        // Advances the vertical window from row to row + 1 for every column,
                        // mirroring the horizontal pass.
                        int leaving = row - reach;
                        int entering = row + reach + 1;
                        for (int col = 0; col < width; col++) {
                            if (leaving >= 0 && rowBlur[((leaving * width) + col) * 4] > 0.0f) {
                                columnCounts[col] = columnCounts[col] - 1;
                            }
                            if (entering < height && rowBlur[((entering * width) + col) * 4] > 0.0f) {
                                columnCounts[col] = columnCounts[col] + 1;
                            }
                        }
                    }
                } else if (brightness != 1.0f) {
                    // No blur: scale the colour channels only, alpha is kept.
                    for (int i = 0; i < pixels.length; i++) {
                        int pixel = pixels[i];
                        // Keeps the alpha byte and replaces red and green with their values times
                        // brightness, clamped to 0..255, and blue is added on the next line.
                        // Brightness 1.5 turns a channel of 200 into 255 and one of 100 into 150.
                        int upper = (~0xffffff & pixel)
                                | (RangesKt.coerceIn(MathKt.roundToInt(((pixel >>> 16) & 255) * brightness), 0, 255) << 16)
                                | (RangesKt.coerceIn(MathKt.roundToInt(((pixel >>> 8) & 255) * brightness), 0, 255) << 8);
                        pixels[i] = RangesKt.coerceIn(MathKt.roundToInt((pixel & 255) * brightness), 0, 255) | upper;
                    }
                }
                // The bitmap is the callback's only output, since invoke returns Unit.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return Unit.INSTANCE;
            }
        }
    }
}
