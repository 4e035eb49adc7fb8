package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Ref;

/**
 * Draws two-colour vector icons from path strings. Parsed paths are cached by their string for the
 * life of the process.
 */
public abstract class IconPainter {
    public static final Paint paint;
    public static final HashMap pathCache;
    public static final List lightIcons;
    public static final List darkIcons;

    static {
        List icons;
        IconOp[] iconOpArr;
        IconOp[] iconOpArr2;
        // This one paint is reconfigured for every op, so its
        // settings only hold for the op being drawn.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keyed by the path string itself, and entries are never removed. The light and dark sets
        // differ slightly in coordinates, so each set keeps its own entries.
        pathCache = new HashMap<>();

        // Draw order matters. Each second-colour op traces part of an earlier stroke and must come
        // after it to show on top.
        iconOpArr = new IconOp[13];
        iconOpArr[0] = new IconOp(4278915616L, 6.4513f, true, "M 92.313 142.004 L 92.313 119.887 C 92.313 99.613 131.023 99.613 131.023 119.887 L 131.023 142.004");
        iconOpArr[1] = new IconOp(4279673674L, 6.4513f, true, "M 92.313 127.262 L 92.313 142.004");
        iconOpArr[2] = new IconOp(4278915616L, 6.4513f, false, "M 182.633 122.652 C 182.633 133.340 173.969 142.004 163.277 142.004 C 152.590 142.004 143.926 133.340 143.926 122.652 C 143.926 111.961 152.590 103.297 163.277 103.297 C 173.969 103.297 182.633 111.961 182.633 122.652 Z M 182.633 122.652");
        iconOpArr[3] = new IconOp(4278915616L, 6.4513f, true, "M 193.691 103.297 L 213.047 142.004 L 232.398 103.297");
        iconOpArr[4] = new IconOp(4279673674L, 6.4513f, true, "M 193.691 103.297 L 201.063 118.039");
        iconOpArr[5] = new IconOp(4278915616L, 6.4513f, true, "M 243.998 142.004 L 243.998 103.297");
        // Width 0 makes this op a fill instead of a stroke.
        iconOpArr[6] = new IconOp(4278915616L, 0.0f, false, "M 247.869 90.994 C 247.869 93.132 246.136 94.865 243.998 94.865 C 241.860 94.865 240.127 93.132 240.127 90.994 C 240.127 88.856 241.860 87.123 243.998 87.123 C 246.136 87.123 247.869 88.856 247.869 90.994 Z M 247.869 90.994");
        iconOpArr[7] = new IconOp(4278915616L, 6.4513f, true, "M 295.612 122.652 C 295.612 113.895 289.714 106.246 281.233 103.941 C 272.757 101.730 263.909 105.418 259.483 112.977 C 255.151 120.531 256.350 130.117 262.616 136.383 C 268.792 142.559 278.378 143.848 285.932 139.426");
        iconOpArr[8] = new IconOp(4279673674L, 6.4513f, true, "M 256.901 122.652 L 295.612 122.652");
        iconOpArr[9] = new IconOp(4278915616L, 6.4513f, true, "M 308.515 142.004 L 308.515 103.297 M 308.515 121.731 C 308.515 108.828 317.730 103.297 328.788 103.297");
        iconOpArr[10] = new IconOp(4278915616L, 6.4513f, true, "M 335.702 122.652 C 335.702 133.344 344.366 142.004 355.058 142.004 C 365.745 142.004 374.409 133.344 374.409 122.652");
        iconOpArr[11] = new IconOp(4278915616L, 6.4513f, true, "M 374.409 122.652 L 374.409 142.004");
        iconOpArr[12] = new IconOp(4279673674L, 6.4513f, true, "M 335.702 122.652 C 335.702 111.961 344.366 103.297 355.058 103.297 C 365.745 103.297 374.409 111.961 374.409 122.652");
        icons = CollectionsKt.listOf(iconOpArr);
        lightIcons = icons;

        // Same ops in the same order as the light set, with the other pair of colours.
        iconOpArr2 = new IconOp[13];
        iconOpArr2[0] = new IconOp(4294967295L, 6.4513f, true, "M 92.313 142.003 L 92.313 119.888 C 92.313 99.613 131.023 99.613 131.023 119.888 L 131.023 142.003");
        iconOpArr2[1] = new IconOp(4280468830L, 6.4513f, true, "M 92.313 127.263 L 92.313 142.003");
        iconOpArr2[2] = new IconOp(4294967295L, 6.4513f, false, "M 182.632 122.651 C 182.632 133.339 173.968 142.003 163.278 142.003 C 152.589 142.003 143.925 133.339 143.925 122.651 C 143.925 111.960 152.589 103.296 163.278 103.296 C 173.968 103.296 182.632 111.960 182.632 122.651 Z M 182.632 122.651");
        iconOpArr2[3] = new IconOp(4294967295L, 6.4513f, true, "M 193.690 103.296 L 213.048 142.003 L 232.398 103.296");
        iconOpArr2[4] = new IconOp(4280468830L, 6.4513f, true, "M 193.690 103.296 L 201.063 118.039");
        iconOpArr2[5] = new IconOp(4294967295L, 6.4513f, true, "M 243.998 142.003 L 243.998 103.296");
        iconOpArr2[6] = new IconOp(4294967295L, 0.0f, false, "M 247.868 90.994 C 247.868 93.131 246.135 94.864 243.998 94.864 C 241.859 94.864 240.128 93.131 240.128 90.994 C 240.128 88.855 241.859 87.122 243.998 87.122 C 246.135 87.122 247.868 88.855 247.868 90.994 Z M 247.868 90.994");
        iconOpArr2[7] = new IconOp(4294967295L, 6.4513f, true, "M 295.612 122.651 C 295.612 113.895 289.714 106.246 281.234 103.942 C 272.757 101.731 263.910 105.418 259.483 112.978 C 255.152 120.531 256.350 130.117 262.616 136.383 C 268.791 142.558 278.377 143.847 285.932 139.425");
        iconOpArr2[8] = new IconOp(4280468830L, 6.4513f, true, "M 256.900 122.651 L 295.612 122.651");
        iconOpArr2[9] = new IconOp(4294967295L, 6.4513f, true, "M 308.514 142.003 L 308.514 103.296 M 308.514 121.731 C 308.514 108.827 317.730 103.296 328.788 103.296");
        iconOpArr2[10] = new IconOp(4294967295L, 6.4513f, true, "M 335.703 122.651 C 335.703 133.344 344.367 142.003 355.057 142.003 C 365.746 142.003 374.410 133.344 374.410 122.651");
        iconOpArr2[11] = new IconOp(4294967295L, 6.4513f, true, "M 374.410 122.651 L 374.410 142.003");
        iconOpArr2[12] = new IconOp(4280468830L, 6.4513f, true, "M 335.703 122.651 C 335.703 111.960 344.367 103.296 355.057 103.296 C 365.746 103.296 374.410 111.960 374.410 122.651");
        icons = CollectionsKt.listOf(iconOpArr2);
        darkIcons = icons;
    }

    // Draws the ops centred on (f, f2), scaled so the artwork is f3 wide.
    public static void drawIcon(Canvas canvas, List list, float f, float f2, float f3) {
        float f4;
        float scale;
        // Artwork bounds in path units are 292.547 wide and 62.107 tall, with the top-left corner
        // at (87.087, 85.123). For example, f3 = 146.2735 gives scale 0.5 and a drawn height of
        // about 31.05.
        float f5 = 292.547f;
        f4 = 62.107f;
        scale = f3 / f5;
        // Saved so that restore() after the loop undoes the transforms below.
        canvas.save();
        canvas.translate(f - (f3 / 2.0f), f2 - ((f4 * scale) / 2.0f));
        canvas.scale(scale, scale);
        // This runs after scaling, so the shift is in path units and moves the artwork's top-left
        // corner onto the translated origin.
        canvas.translate(-87.087f, -85.123f);
        for (IconOp iconOp : (List<IconOp>) list) {
            // The long colour narrows to int, which keeps its low 32 bits as ARGB.
            paint.setColor((int) iconOp.color);
            float w = iconOp.width;
            // A width of 0 or less fills the shape. Cap and stroke width only matter for strokes.
            if (w > 0.0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(w);
                paint.setStrokeCap(iconOp.round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
                paint.setStrokeJoin(Paint.Join.ROUND);
            } else {
                paint.setStyle(Paint.Style.FILL);
            }
            Object pathOrNull = pathCache.get(iconOp.path);
            Path path = (Path) pathOrNull;
            // Each path is parsed once. A string that fails to parse is never cached, so it throws
            // again on every draw.
            if (path == null) {
                Path path2 = new Path();
                String str = StringsKt.trim((CharSequence) iconOp.path).toString();
                // Split the path data on runs of whitespace.
                Pattern pattern = Pattern.compile("\\s+");
                int tokenStart = 0;
                StringsKt.requireNonNegativeLimit(0);
                Matcher matcher = pattern.matcher(str);
                List tokens;
                // Input with no whitespace at all yields a single token.
                if (!matcher.find()) {
                    tokens = CollectionsKt.listOf(str.toString());
                } else {
                    ArrayList parts = new ArrayList<>(10);
                    do {
                        parts.add(str.subSequence(tokenStart, matcher.start()).toString());
                        tokenStart = matcher.end();
                    } while (matcher.find());
                    parts.add(str.subSequence(tokenStart, str.length()).toString());
                    tokens = parts;
                }
                // Only absolute M, L, C and Z are understood. Any other token in command position
                // is skipped, including an empty one left by leading whitespace.
                Ref.IntRef idx = new Ref.IntRef();
                while (idx.element < tokens.size()) {
                    String cmd = (String) tokens.get(idx.element++);
                    String cmdStr = cmd;
                    // The hashCode cases are guarded by equals, so only the exact one-letter
                    // commands act.
                    switch (cmdStr.hashCode()) {
                        case 67:
                            if (cmdStr.equals("C")) {
                                path2.cubicTo(nextFloat(tokens, idx), nextFloat(tokens, idx), nextFloat(tokens, idx), nextFloat(tokens, idx), nextFloat(tokens, idx), nextFloat(tokens, idx));
                            }
                            break;
                        case 76:
                            if (cmdStr.equals("L")) {
                                path2.lineTo(nextFloat(tokens, idx), nextFloat(tokens, idx));
                            }
                            break;
                        case 77:
                            if (cmdStr.equals("M")) {
                                path2.moveTo(nextFloat(tokens, idx), nextFloat(tokens, idx));
                            }
                            break;
                        case 90:
                            if (cmdStr.equals("Z")) {
                                path2.close();
                            }
                            break;
                    }
                }
                pathCache.put(iconOp.path, path2);
                Path path3 = path2;
                path = path3;
            }
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    // Parses the next token as a float and advances the index.
    public static final float nextFloat(List tokens, Ref.IntRef idx) {
        Object token = tokens.get(idx.element);
        idx.element++;
        return Float.parseFloat((String) token);
    }
}
