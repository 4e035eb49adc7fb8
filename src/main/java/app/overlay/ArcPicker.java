/*
 * Draws a scrollable radial menu and handles its D-pad keys. At most ten items at a time are
 * painted as ring segments between baseRadius and outerRadius, spread evenly over the angle range
 * from innerRadius to sweepEnd, around a center near the view's bottom edge. Left and right keys
 * move focusIndex, then clampScrollOffset keeps the focused item inside the drawn window, onFocus
 * is invoked and the view redraws. onSizeChanged builds the two fill gradients that onDraw uses.
 * Center and enter pass the focused index to onSelect, and down invokes onClick when one is set.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Radial menu: items are drawn as ring segments along an arc around a point near the
// bottom of the view; D-pad left/right moves the focus, enter/center selects.
public final class ArcPicker extends View {
    public final List<MenuItem2> items;
    public final Function0 onClick;

    /**
     * These paints are shared by every segment and every pass, so each drawing step sets its own
     * shader, color and width before it draws.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The three radii are in dp and are scaled by density at draw time; innerRadius and sweepEnd
     * are used as the start and end angles, in degrees, of the whole sweep.
     */
    public final float baseRadius, outerRadius, innerRadius, sweepEnd, textSize;
    public final boolean dark;
    public final int accentColor;
    public final Function1 onFocus, onSelect;
    /**
     * arcPath is reset and rebuilt by buildArcPath for each segment that is drawn.
     */
    public final Path arcPath = new Path(), clipPath = new Path();
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF(), clipBounds = new RectF();

    /**
     * This is the most segments drawn at once; items beyond it are reached by moving the focus,
     * which scrolls the window.
     */
    public final int visibleCount = 10;
    /**
     * focusIndex indexes items. scrollOffset is the index of the first drawn item and is kept by
     * clampScrollOffset so that the focus stays in the window.
     */
    public int focusIndex, scrollOffset;
    public final float density;
    public LinearGradient normalGradient, focusGradient;

    public ArcPicker(Context ctx, boolean dark, int accent, List<MenuItem2> items,
              int initialFocus, float engineRadius, float leftAngle, float rightAngle, float topAngle,
              float innerTextSize, Function1 onFocus, Function0 onClick, Function1 onSelect, int defaultsMask) {
        super(ctx);
        // set bits in defaultsMask select the default value of the matching argument
        if ((defaultsMask & 0x20) != 0) engineRadius = 140f;
        if ((defaultsMask & 0x40) != 0) leftAngle = 470f;
        if ((defaultsMask & 0x80) != 0) rightAngle = 200f;
        if ((defaultsMask & 0x100) != 0) topAngle = 340f;
        if ((defaultsMask & 0x200) != 0) innerTextSize = 24f;
        if ((defaultsMask & 0x400) != 0) onFocus = DefaultCallbacks.onFocus;
        // Defaults replace the arguments before they are stored, so a full default mask gives
        // baseRadius 140, outerRadius 470, innerRadius 200, sweepEnd 340 and textSize 24.
        this.dark = dark; this.accentColor = accent; this.items = items;
        this.baseRadius = engineRadius; this.outerRadius = leftAngle; this.innerRadius = rightAngle; this.sweepEnd = topAngle; this.textSize = innerTextSize;
        // Bit 0x800 leaves onClick null, and onKeyDown checks for null before calling it.
        this.onFocus = onFocus; this.onSelect = onSelect; this.onClick = (defaultsMask & 0x800) != 0 ? null : onClick;
        density = OverlayUi.getScale(ctx);
        // An empty list gives the range 0..0, so the focus becomes 0 even though no item exists.
        focusIndex = RangesKt.coerceIn(initialFocus, 0, Math.max(0, items.size() - 1));
        strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The scroll window is settled here so the initial focus is already visible on the first
        // draw.
        setFocusable(true); setFocusableInTouchMode(true); clampScrollOffset();
    }

    public final float centerX() { return getWidth() / 2f; }
    /**
     * The center sits 125 dp above the bottom edge, and the arcs are drawn around it.
     */
    public final float centerY() { return getHeight() - density * 125f; }

    /**
     * Moves the window just far enough to show the focus. With 15 items and offset 0, moving the
     * focus to 12 gives 12 > 9, so the offset becomes 12 - 10 + 1 = 3 and items 3 to 12 are shown.
     * The final clamp keeps the offset in 0..5. With fewer than ten items it is forced to 0.
     */
    public final void clampScrollOffset() {
        int visible = Math.min(items.size(), visibleCount);
        if (focusIndex < scrollOffset) scrollOffset = focusIndex;
        if (focusIndex > scrollOffset + visible - 1) scrollOffset = focusIndex - visible + 1;
        scrollOffset = RangesKt.coerceIn(scrollOffset, 0, Math.max(0, items.size() - visible));
    }

    /**
     * Converts a polar position (radius in dp, angle in degrees) to pixels around the center and
     * hands x and y to the callback. Screen y grows downward, so angles turn clockwise and 270
     * points straight up.
     */
    public final void placeOnArc(float offset, float angleDeg, kotlin.jvm.functions.Function2 callback) {
        double rad = Math.toRadians(angleDeg);
        float scaled = offset * density;
        float x = (float) Math.cos(rad) * scaled + centerX();
        float y = scaled * (float) Math.sin(rad) + centerY();
        callback.invoke(x, y);
    }

    /**
     * The outer arc runs from start to end and starts a fresh contour. The inner arc then runs
     * back from end to start and joins the outer end with a straight edge, and close() seals the
     * last edge, giving one filled ring segment.
     */
    public final void buildArcPath(float innerR, float outerR, float startAngle, float endAngle) {
        arcPath.reset();
        arcBounds.set(centerX() - outerR * density, centerY() - outerR * density,
                centerX() + outerR * density, centerY() + outerR * density);
        arcPath.arcTo(arcBounds, startAngle, endAngle - startAngle, true);
        arcBounds.set(centerX() - innerR * density, centerY() - innerR * density,
                centerX() + innerR * density, centerY() + innerR * density);
        arcPath.arcTo(arcBounds, endAngle, startAngle - endAngle, false);
        arcPath.close();
    }

    public final int getFocus() { return focusIndex; }

    @Override public final void onDraw(Canvas canvas) {
        if (items.isEmpty() || getWidth() == 0) return;
        int visible = Math.min(items.size(), visibleCount);
        float steppingA = innerRadius, normalR = outerRadius;
        // With the default angles 200 and 340 the span is 140 degrees, so ten visible items get 14
        // degrees each.
        float span = sweepEnd - steppingA, stepAngle = span / visible;
        int textColor = OverlayUi.getTextColor(dark);

        for (int i = 0; i < visible; i++) {
            MenuItem2 item = items.get(scrollOffset + i);
            boolean sel = (scrollOffset + i) == focusIndex;
            // A 0.7 degree inset on each side leaves a 1.4 degree gap between neighbours. For item
            // 0 with 14 degree steps, the segment runs from 200.7 to 213.3.
            float a0 = steppingA + i * stepAngle + 0.7f, a1 = steppingA + (i + 1) * stepAngle - 0.7f;
            float am = (a0 + a1) / 2f;
            // The focused segment reaches 10 dp further out than the others.
            float r = sel ? normalR + 10f : normalR;
            Path path = arcPath;

            if (sel) {
                // The translucent halo is 6 dp inside, 10 dp beyond and one degree wider on each
                // side than the focused segment. It is drawn first so the segment covers its
                // middle.
                buildArcPath(baseRadius - 6f, r + 10f, a0 - 1f, a1 + 1f);
                fillPaint.setShader(null); fillPaint.setColor(Color.argb(46, 74, 222, 128)); canvas.drawPath(path, fillPaint);
            }
            buildArcPath(baseRadius, r, a0, a1);
            fillPaint.setColor(Color.BLACK); fillPaint.setShader(sel ? focusGradient : normalGradient); canvas.drawPath(path, fillPaint);
            fillPaint.setShader(null);

            strokePaint.setColor(sel ? OverlayUi.LIGHT_GREEN : dark ? Color.argb(20, 255, 255, 255) : Color.argb(23, 11, 18, 32));
            strokePaint.setStrokeWidth((sel ? 4f : 2f) * density); canvas.drawPath(path, strokePaint);

            int iconColor = (sel || dark) ? Color.WHITE : textColor;

            boolean hasIcon = item.icon.length() > 0;
            // With an icon the label sits 36% of the way out from baseRadius and the icon at 64%;
            // without one the label sits at 55%.
            float labelZone = hasIcon ? 0.36f : 0.55f, labelR = baseRadius + (r - baseRadius) * labelZone;
            // The width limit is the arc length at the label radius across the segment's angle,
            // converted to pixels and cut to 86%. For 12.6 degrees that is about 0.22 rad times
            // labelR times density, times 0.86.
            float itemH = a1 - a0; float labelMaxW = (float) Math.toRadians(itemH) * labelR * density * 0.86f;

            if (hasIcon) {
                float iconR = baseRadius + (r - baseRadius) * (1f - labelZone);
                placeOnArc(iconR, am, new RingSegmentRenderer(canvas, item, this, iconColor));
            }
            // Both markers sit 22 dp inside the outer edge. The selected marker is at the
            // segment's middle angle, and the enabled marker is shifted 28% of the segment's angle
            // toward its end.
            if (item.selected) placeOnArc(r - 22f, am, new DotDrawer(this, sel, canvas));
            if (item.enabled) placeOnArc(r - 22f, am + itemH * 0.28f, new CanvasDrawer(this, canvas));

            final float fr = labelR, fm = am, fmw = labelMaxW;
            float labelBase = textSize;
            final Ref.FloatRef fStartSize = new Ref.FloatRef(); fStartSize.element = labelBase;
            textPaint.setTextSize(labelBase * density); textPaint.setColor(iconColor);
            // shrink the label by 1 step at a time until it fits, but not below the lower bound
            while (textPaint.measureText(item.label) > fmw && fStartSize.element > Math.max(labelBase - 4f, 23f)) {
                // With textSize 24 the floor is max(20, 23) = 23, so at most one step is taken.
                // fStartSize carries the final size to TextLinesDrawable.
                fStartSize.element -= 1f; textPaint.setTextSize(fStartSize.element * density);
            }
            final Ref.ObjectRef fWrapped = new Ref.ObjectRef();
            fWrapped.element = CollectionsKt.listOf(item.label);
            // A label still too wide is split at the first space of its trimmed text into two
            // lines, with trailing commas removed from the first line. Labels without a space stay
            // on one line.
            if (!(textPaint.measureText(item.label) <= fmw) && StringsKt.contains(StringsKt.trim((CharSequence) item.label).toString(), ' ', false)) {
                String ft = StringsKt.trim((CharSequence) item.label).toString();
                int sp = StringsKt.indexOf(ft, ' ', 0, false);
                fWrapped.element = CollectionsKt.listOf(new String[]{StringsKt.trimEnd(ft.substring(0, sp), ','), ft.substring(sp + 1)});
            }
            Iterable lines = (Iterable) fWrapped.element;
            ArrayList<String> ellipsized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
            for (String line : (Iterable<String>) lines) {
                // Each line is then cut to the width limit with a trailing ellipsis, so a long
                // single word still fits.
                ellipsized.add(TextUtils.ellipsize(line, textPaint, fmw, TextUtils.TruncateAt.END).toString());
            }
            fWrapped.element = ellipsized;
            // Labels of one or two characters are drawn upright. Longer ones are turned to the mid
            // angle plus 90 degrees so they run along the arc.
            float tangentRot = item.label.length() <= 2 ? 0f : fm + 90f;
            placeOnArc(fr, fm, new TextLinesDrawable(canvas, tangentRot, fStartSize, this, fWrapped));
        }

        // scroll arrows
        float arrowR = normalR + 40f;
        textPaint.setTextSize(23f * density); textPaint.setColor(OverlayUi.getIconColor(true));
        // A back marker appears at the start of the sweep only when items precede the window.
        if (scrollOffset > 0) placeOnArc(arrowR, steppingA + 2f, new CanvasDrawer(canvas, this));
        // For example, 15 items, offset 3 and 10 visible leave 2 hidden, which are shown as a
        // count at the end of the sweep.
        int hidden = items.size() - scrollOffset - visible;
        if (hidden > 0) placeOnArc(arrowR, sweepEnd - 2f, new PlusLabelDrawer(canvas, hidden, this));

        // accent-colored arc along the whole sweep
        RectF sbBound = arcBounds;
        sbBound.set(centerX() - (normalR + 22f) * density, centerY() - (normalR + 22f) * density,
                    centerX() + (normalR + 22f) * density, centerY() + (normalR + 22f) * density);
        int ac = accentColor;
        // The accent keeps its RGB with alpha 230. It is drawn 22 dp outside the normal outer
        // radius and one degree past each end of the sweep.
        strokePaint.setColor(Color.argb(230, Color.red(ac), Color.green(ac), Color.blue(ac)));
        strokePaint.setStrokeWidth(4f * density); strokePaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawArc(sbBound, steppingA - 1f, span + 2f, false, strokePaint);
        // The cap is reset because the same paint outlines the segments on the next draw.
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override public final boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            // Left and right return true even at the ends of the list, so the key is consumed
            // without any change.
            case KeyEvent.KEYCODE_DPAD_LEFT: if (focusIndex > 0) { focusIndex--; clampScrollOffset(); onFocus.invoke(focusIndex); invalidate(); } return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: if (focusIndex < items.size() - 1) { focusIndex++; clampScrollOffset(); onFocus.invoke(focusIndex); invalidate(); } return true;
            case KeyEvent.KEYCODE_DPAD_UP: return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: if (onClick != null) onClick.invoke(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Checking for a repeat count of zero makes a held key select only once.
                if (e.getRepeatCount() == 0 && !items.isEmpty()) { Integer focused = focusIndex; onSelect.invoke(focused); } return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override public final boolean onKeyUp(int keyCode, KeyEvent e) {
        // The codes 21, 22, 19, 20 and 23 are the D-pad left, right, up, down and center keys. Up
        // events for every key handled in onKeyDown are consumed here as well.
        return Arrays.asList(21, 22, 19, 20, 23, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER).contains(keyCode) || super.onKeyUp(keyCode, e);
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both gradients run vertically from the top of the outer radius down to the center. CLAMP
        // repeats their end colors outside that band.
        float gy0 = centerY() - outerRadius * density, gy1 = centerY();
        int topC = dark ? Color.rgb(34, 52, 90) : Color.WHITE;
        int botC = dark ? Color.rgb(22, 36, 65) : Color.rgb(231, 237, 246);
        normalGradient = new LinearGradient(0, gy0, 0, gy1, topC, botC, Shader.TileMode.CLAMP);
        focusGradient = new LinearGradient(0, gy0, 0, centerY(), OverlayUi.PRIMARY_GREEN, OverlayUi.DARK_GREEN, Shader.TileMode.CLAMP);
    }
}
