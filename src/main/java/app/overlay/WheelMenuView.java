/*
 * Draws a half-circle selection wheel near the bottom of the view and drives it with key events.
 * The inner ring holds one slice per top-level group. The outer ring shows up to six entries of
 * the current list, which is either the selected group's entries or, once an entry with options is
 * opened, that entry's options. Cursors live in per-group arrays plus a separate child cursor;
 * getFocusIndex, getFirstVisible, setFoc and setFst pick whichever applies, and every focus or
 * list change runs clampScroll and then startAnimation. handleKey mutates this state, and onDraw
 * reads all of it each frame, reusing shared paints, tempRect and arrowPath as scratch.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;

public final class WheelMenuView extends View {

    /**
     * At most six entries of the current list are laid out on the outer ring at once. Both
     * clampScroll and onDraw cap the visible count with this value, and the remaining entries are
     * reached by scrolling.
     */
    private static final int VISIBLE = 6;

    // Palette is picked from the dark flag in the constructor.
    public final boolean darkTheme;
    /**
     * Base colour for the drawHighlight halos, and the source of selectedStartColor and
     * selectedEndColor.
     */
    public final int accentColor;

    public final int scrimColor;
    public final int primaryTextColor, secondaryTextColor, mutedTextColor, brightTextColor;
    public final int panelFillColor, dimDarkColor, dimLightColor, dividerColor;
    public final int topLightColor, topDarkColor;
    public final int listLightColor, listDarkColor;
    public final int glowCenterColor, glowEdgeColor;
    public final int selectedStartColor, selectedEndColor, shadowColor;

    // Paints reused across draw calls.
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fillPaint, strokePaint and textPaint are shared by every draw helper, so each helper sets
     * the colour, width, shader and typeface it needs instead of relying on earlier state.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        // Round caps and joins give the caret hints and icon strokes soft ends.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }
    /**
     * Alignment defaults to CENTER; the capsule and drawConfirmDialog switch to LEFT and always
     * set CENTER back, because the other text draws assume it.
     */
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    {
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final Typeface normalTypeface =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Scratch path rebuilt by buildArcPath, the moon and diag glyphs and the back arrow of the
     * key-hint row. Each shape must be drawn before the next of these calls overwrites it.
     */
    public final Path arrowPath = new Path();

    /**
     * scale maps the 1080-unit design space to pixels, and centerX and centerY are the hub of the
     * wheel. All three are set in onSizeChanged, so until the first layout scale is 1 and the
     * centre is 0,0.
     */
    public float scale = 1f, centerX, centerY;
    /**
     * The shaders depend on centerY, so they are rebuilt on every size change and stay null before
     * the first one.
     */
    public LinearGradient gradientTop, gradientMid, gradientSelected, gradientHighlight;
    public RadialGradient radialShade;

    public final List<TitledList> items;
    public final List<String> titles;
    /**
     * A non-negative offsetX names an entry of the first group whose options open at startup, and
     * offsetY is the option focused inside them.
     */
    public final int offsetX, offsetY;
    /**
     * Invoked with no arguments when Back, Menu or Escape is pressed while no child list is open.
     */
    public final Function0 listener;

    // State for the two-level menu model: one cursor per top-level group
    // plus an optional child list that temporarily supersedes the active group.
    public int selectedIndex;
    /**
     * Focused entry for each top-level group, kept while the user moves between groups so each
     * group keeps its own cursor. It is indexed by group, so its length equals items.size().
     */
    public final int[] selectedIndices;
    /**
     * Scroll offset for each group, kept consistent with selectedIndices by clampScroll.
     */
    public final int[] firstVisibleIndices;
    /**
     * Cursor and scroll offset used instead of the per-group arrays while parentItem is set.
     */
    public int childFocusIndex;
    public int firstVisible;
    /**
     * While non-null, its options are the current list and the per-group cursor arrays are left
     * untouched.
     */
    public MenuItem parentItem;

    /**
     * Progress of the last focus animation from 0 to 1. The focused outer slice grows from radius
     * 520 to 530 with it.
     */
    public float animFraction = 1f;
    /**
     * Scales the glow and alpha of the active-entry capsule and dot; at 1 they are drawn at full
     * strength.
     */
    public float pulseFraction = 1f;
    // True while the list ring has focus; otherwise left/right move between groups.
    public boolean focusOnList = true;
    public ValueAnimator animator;
    /**
     * Red used for the active-entry capsule and for the pulsing dot.
     */
    public final int highlightColor = Color.rgb(239, 68, 68);

    /**
     * Posted on attach when some entry is selected, and removed on detach so it does not run
     * against a detached view.
     */
    public final PollTask postedRunnable = new PollTask(1, this);

    /**
     * Keeps model by reference. focusIndex picks the starting group and focusItem the entry inside
     * it. Every other group starts on its first selected entry. clampScroll runs at the end, once
     * all cursors are set.
     */
    public WheelMenuView(Context context, ArrayList<TitledList> model, int focusIndex,
                         int focusItem, boolean darkTheme, int accentColor,
                         List<String> titles, int offsetX, int offsetY, Function0 listener) {
        super(context);
        this.items = model;
        this.darkTheme = darkTheme;
        this.accentColor = accentColor;
        this.titles = titles;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.listener = listener;
        // With an empty model lastGroup is -1, so the upper bound falls back to 0. onDraw and
        // handleKey return early on an empty model.
        int lastGroup = model.size() - 1;
        this.selectedIndex = RangesKt.coerceIn(focusIndex, 0, lastGroup < 0 ? 0 : lastGroup);
        int[] savedSelections = new int[model.size()];
        // Each group's starting cursor is its first entry marked selected, or 0 when there is
        // none. For example, entries [off, on, on] give 1, and Math.max turns the -1 for none into
        // 0.
        for (int position = 0; position < savedSelections.length; position++) {
            int selected = -1;
            int optionIndex = 0;
            for (MenuItem child : model.get(position).items) {
                if (child.selected) { selected = optionIndex; break; }
                optionIndex++;
            }
            savedSelections[position] = Math.max(0, selected);
        }
        this.selectedIndices = savedSelections;
        this.firstVisibleIndices = new int[model.size()];
        this.focusOnList = true;
        this.animFraction = 1f;
        this.pulseFraction = 1f;
        // focusItem overrides only the starting group's saved cursor. It is bounded to that
        // group's entries, with 0 as the bound when the group is empty.
        if (!model.isEmpty()) {
            int index = selectedIndex;
            int lastItem = model.get(index).items.size() - 1;
            selectedIndices[index] = RangesKt.coerceIn(focusItem, 0, lastItem < 0 ? 0 : lastItem);
        }
        // Opens a child list right away when offsetX points at an entry of the first group that
        // has options. This forces the first group even if focusIndex chose another. With four
        // options, offsetY is bounded to 0..3.
        if (offsetX >= 0 && !model.isEmpty()) {
            MenuItem parent = CollectionsKt.getOrNull(model.get(0).items, this.offsetX);
            if (parent != null && parent.options != null) {
                selectedIndex = 0;
                selectedIndices[0] = this.offsetX;
                parentItem = parent;
                int lastOption = parent.options.size() - 1;
                childFocusIndex = RangesKt.coerceIn(this.offsetY, 0, lastOption < 0 ? 0 : lastOption);
            }
        }
        // Brings the scroll offsets into range before the first draw, because onDraw indexes the
        // current list starting from getFirstVisible.
        clampScroll();
        scrimColor = Color.argb(158, 4, 8, 18);
        secondaryTextColor = Color.rgb(159, 176, 201);
        brightTextColor = Color.rgb(238, 243, 251);
        topLightColor = darkTheme ? Color.rgb(34, 49, 79) : Color.WHITE;
        topDarkColor = darkTheme ? Color.rgb(19, 28, 49) : Color.rgb(231, 236, 244);
        listLightColor = darkTheme ? Color.rgb(29, 42, 69) : Color.WHITE;
        listDarkColor = darkTheme ? Color.rgb(16, 24, 40) : Color.rgb(238, 242, 248);
        dimLightColor = darkTheme ? Color.rgb(44, 61, 96) : Color.rgb(243, 246, 251);
        dimDarkColor = darkTheme ? Color.rgb(24, 35, 59) : Color.rgb(223, 230, 241);
        glowCenterColor = darkTheme ? Color.rgb(26, 37, 64) : Color.WHITE;
        glowEdgeColor = darkTheme ? Color.rgb(11, 18, 34) : Color.rgb(233, 238, 246);
        dividerColor = darkTheme ? Color.argb(26, 255, 255, 255) : Color.argb(26, 15, 23, 42);
        primaryTextColor = darkTheme ? Color.rgb(238, 243, 251) : Color.rgb(11, 18, 32);
        mutedTextColor = darkTheme ? Color.rgb(159, 176, 201) : Color.rgb(91, 103, 121);
        panelFillColor = darkTheme ? Color.argb(220, 12, 18, 32) : Color.argb(235, 255, 255, 255);
        shadowColor = darkTheme ? Color.BLACK : Color.rgb(15, 23, 42);
        // Accent moved 22% toward white. For example, a channel of 100 becomes 100 + 155 * 0.22 =
        // 134.1, truncated to 134.
        selectedStartColor = Color.rgb(
                (int) (Color.red(accentColor) + (255 - Color.red(accentColor)) * 0.22f),
                (int) (Color.green(accentColor) + (255 - Color.green(accentColor)) * 0.22f),
                (int) (Color.blue(accentColor) + (255 - Color.blue(accentColor)) * 0.22f));
        // Accent darkened to 70%, so a channel of 100 becomes 70. These two colours form the
        // top-to-bottom gradient of focused slices.
        selectedEndColor = Color.rgb((int) (Color.red(accentColor) * 0.7f),
                (int) (Color.green(accentColor) * 0.7f), (int) (Color.blue(accentColor) * 0.7f));
    }

    /**
     * Recomputes the layout and every gradient from the new size. All radii in onDraw are in
     * 1080-unit space and are multiplied by scale.
     */
    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sized by the shorter side. A 1920x1080 view gives scale 1, centerX 960 and centerY 1080
        // - 125 = 955, so the hub sits 125 units above the bottom edge.
        scale = Math.min(w, h) / 1080f;
        centerX = w / 2f;
        centerY = h - 125 * scale;

        // Group ring.
        gradientTop = new LinearGradient(0, centerY - 300 * scale, 0, centerY,
                topLightColor, topDarkColor, Shader.TileMode.CLAMP);
        // List ring.
        gradientMid = new LinearGradient(0, centerY - 540 * scale, 0, centerY,
                listLightColor, listDarkColor, Shader.TileMode.CLAMP);
        // Selected group slice.
        gradientSelected = new LinearGradient(0, centerY - 300 * scale, 0, centerY,
                dimLightColor, dimDarkColor, Shader.TileMode.CLAMP);
        // Each gradient runs vertically from the top of its ring (centerY minus the outer radius)
        // down to the hub line, so slices shade by height rather than by angle.
        gradientHighlight = new LinearGradient(0, centerY - 540 * scale, 0, centerY,
                selectedStartColor, selectedEndColor, Shader.TileMode.CLAMP);
        // Logo hub.
        radialShade = new RadialGradient(centerX, centerY - 48 * scale, 156 * scale,
                glowCenterColor, glowEdgeColor, Shader.TileMode.CLAMP);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posts postedRunnable only when at least one entry in any group is marked selected.
        if (items.stream().anyMatch(section -> section.items.stream().anyMatch(item -> item.selected))) {
            post(postedRunnable);
        }
    }

    @Override public final void onDetachedFromWindow() {
        // Stops the focus animation so its update listener no longer invalidates a detached view.
        if (animator != null) animator.cancel();
        removeCallbacks(postedRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Paints back to front: scrim, title panel with capsule or subtitle, breadcrumb, outer entry
     * ring with scroll counts, inner group ring, logo hub, then the key-hint row. Nothing is drawn
     * until the view has a size and at least one group.
     */
    @Override public final void onDraw(Canvas c) {
        if (getWidth() <= 0 || getHeight() <= 0 || items.isEmpty()) return;
        List<MenuItem> currentList = getCurrentList();
        int listSize = currentList.size();
        int visCount = Math.min(listSize, VISIBLE);
        // clampScroll keeps fv at most listSize - visCount, so the ring loop below stays inside
        // the list, and fi indexes the list whenever it is non-empty.
        int fv = getFirstVisible();
        int fi = getFocusIndex();

        fillPaint.setShader(null);
        fillPaint.setColor(scrimColor);
        c.drawRect(0, 0, getWidth(), getHeight(), fillPaint);

        // Title panel above the wheel.
        float breadcrumbY = centerY - 730 * scale;
        // Aliases the shared tempRect. It is reused for the capsule and the breadcrumb and then
        // overwritten by buildArcPath, so its bounds are valid only until the rings are drawn.
        RectF titlePillRect = tempRect;
        titlePillRect.set(centerX - 340 * scale, breadcrumbY, centerX + 340 * scale,
                centerY - 602 * scale);

        // Soft shadow made of two translucent copies shifted 10 and 4 scaled pixels down, drawn
        // before the panel itself. The rings and the hub reuse the same pattern.
        fillPaint.setShader(null);
        c.save();
        c.translate(0, 10 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 44 : 18,
                Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawRoundRect(titlePillRect, 32 * scale, 32 * scale, fillPaint);
        c.restore();
        c.save();
        c.translate(0, 4 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 58 : 24,
                Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawRoundRect(titlePillRect, 32 * scale, 32 * scale, fillPaint);
        c.restore();

        fillPaint.setColor(panelFillColor);
        c.drawRoundRect(titlePillRect, 32 * scale, 32 * scale, fillPaint);
        strokePaint.setColor(dividerColor);
        strokePaint.setStrokeWidth(2 * scale);
        c.drawRoundRect(titlePillRect, 32 * scale, 32 * scale, strokePaint);

        // The focused entry heads the panel; an active or warning entry gets
        // its subtitle or warning shown in a capsule.
        MenuItem focusedItem = focusOnList && !currentList.isEmpty() ? currentList.get(fi) : null;
        // While the list ring has focus the panel shows the focused entry; otherwise it shows the
        // group title and a preview of the list.
        String panelTitle = focusedItem != null ? focusedItem.title
                : items.get(selectedIndex).title;
        // The preview joins the first three titles, so entries A to E give "A · B · C …".
        String panelSubtitle = focusedItem != null ? focusedItem.subtitle
                : currentList.stream().limit(3).map(item -> item.title)
                .collect(Collectors.joining(" · ")) + (currentList.size() > 3 ? " …" : "");

        textPaint.setTypeface(boldTypeface);
        textPaint.setTextSize(50 * scale);
        textPaint.setColor(primaryTextColor);
        float titleWidth = 640 * scale;
        // Shrinks the title by 2 scaled pixels at a time, starting at 50, until it fits 640 or
        // reaches 36. Text that is still too wide is then cut with an ellipsis at the reduced
        // size.
        while (textPaint.getTextSize() > 36 * scale && textPaint.measureText(panelTitle) > titleWidth) {
            textPaint.setTextSize(textPaint.getTextSize() - 2 * scale);
        }
        c.drawText(ellipsizeText(panelTitle, titleWidth), centerX, centerY - 668 * scale, textPaint);

        // Applies only while the list ring has focus; a null result here skips both pills.
        MenuItem warningItem = focusOnList ? CollectionsKt.getOrNull(currentList, fi) : null;
        // A selected entry takes precedence over a warning, and its subtitle is shown in the red
        // capsule.
        if (warningItem != null && warningItem.selected) {
            float pillY = centerY - 634 * scale;
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(23 * scale);
            textPaint.setLetterSpacing(0.14f);
            String capsuleText = panelSubtitle;
            // The 70 scaled pixels of padding leave room for the LED dot at left + 22 and for the
            // text that starts 16 past it.
            float textWidth = textPaint.measureText(capsuleText) + 70 * scale;
            float pillHeight = 42 * scale;
            titlePillRect.set(centerX - textWidth / 2f, pillY - pillHeight / 2f,
                    centerX + textWidth / 2f, pillY + pillHeight / 2f);
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb((int) (40 * pulseFraction),
                    Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor)));
            // At pulseFraction 1 the glow extends 6 scaled pixels beyond the capsule at alpha 40.
            float glow = 6 * scale * pulseFraction;
            c.drawRoundRect(new RectF(titlePillRect.left - glow, titlePillRect.top - glow,
                    titlePillRect.right + glow, titlePillRect.bottom + glow),
                    pillHeight, pillHeight, fillPaint);
            fillPaint.setColor(highlightColor);
            c.drawRoundRect(titlePillRect, pillHeight / 2f, pillHeight / 2f, fillPaint);
            float ledX = titlePillRect.left + 22 * scale;
            // The LED alpha runs from 90 at pulse 0 to 255 at pulse 1.
            fillPaint.setColor(Color.argb((int) (90 + 165 * pulseFraction), 255, 255, 255));
            c.drawCircle(ledX, pillY, 7 * scale, fillPaint);
            textPaint.setColor(Color.WHITE);
            // Draws the subtitle left-aligned after the LED. Alignment and letter spacing are
            // reset right after, because later text draws assume centred, unspaced text.
            textPaint.setTextAlign(Paint.Align.LEFT);
            c.drawText(panelSubtitle, ledX + 16 * scale, pillY + 7.5f * scale, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0);
        } else if (warningItem != null && warningItem.warning != null
                && warningItem.warning.length() > 0) {
            String warning = currentList.get(fi).warning;
            float pillY = centerY - 634 * scale;
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(23 * scale);
            // The warning is cut to 600 scaled pixels before measuring, so the pill width follows
            // the truncated text.
            String fittedWarning = ellipsizeText(warning, 600 * scale);
            float pillWidth = textPaint.measureText(fittedWarning) + 44 * scale;
            float pillHeight = 42 * scale;
            titlePillRect.set(centerX - pillWidth / 2f, pillY - pillHeight / 2f,
                    centerX + pillWidth / 2f, pillY + pillHeight / 2f);
            fillPaint.setShader(null);
            fillPaint.setColor(amberColor);
            c.drawRoundRect(titlePillRect, pillHeight / 2f, pillHeight / 2f, fillPaint);
            textPaint.setColor(Color.rgb(26, 18, 0));
            c.drawText(fittedWarning, centerX, pillY + 8.2f * scale, textPaint);
        } else {
            textPaint.setTypeface(normalTypeface);
            textPaint.setTextSize(24 * scale);
            textPaint.setColor(mutedTextColor);
            c.drawText(ellipsizeText(panelSubtitle, 640 * scale), centerX, centerY - 626 * scale, textPaint);
        }

        // Breadcrumb for the opened parent entry.
        MenuItem parent = parentItem;
        // Shows the opened parent entry in a pill 34 scaled pixels above the title panel. Its
        // title is cut to 360 before the chevron prefix is added, so the pill can be slightly
        // wider than 360 + 48.
        if (parent != null) {
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(23 * scale);
            float breadcrumbWidth = 360 * scale;
            String breadcrumbText = "‹  " + ellipsizeText(parent.title, breadcrumbWidth);
            float pillWidth = textPaint.measureText(breadcrumbText) + 48 * scale;
            float pillHeight = 46 * scale;
            float pillY = breadcrumbY - 34 * scale;
            titlePillRect.set(centerX - pillWidth / 2, pillY - pillHeight / 2,
                    centerX + pillWidth / 2, pillY + pillHeight / 2);
            fillPaint.setShader(null);
            fillPaint.setColor(panelFillColor);
            c.drawRoundRect(titlePillRect, pillHeight / 2, pillHeight / 2, fillPaint);
            strokePaint.setColor(selectedStartColor);
            strokePaint.setStrokeWidth(2.5f * scale);
            c.drawRoundRect(titlePillRect, pillHeight / 2, pillHeight / 2, strokePaint);
            textPaint.setColor(primaryTextColor);
            c.drawText(breadcrumbText, centerX, pillY + 8 * scale, textPaint);
        }

        int n = items.size();
        // Each group gets an equal share of the half circle: four groups give 45 degrees each, and
        // one group gives 180.
        float oSweep = 180f / n;

        // -- Outer ring: entries of the current list --
        if (visCount > 0) {
            // visCount is at most six, so 156 / visCount is at least 26 and each slice is always
            // 26 degrees. The band is centred on 90 degrees (straight up): three entries span 129
            // to 51, and six fill 168 to 12.
            float oTotalSweep = Math.min(26f, 156f / visCount);
            List<MenuItem> list1 = currentList;
            float visSweep = oTotalSweep * visCount;
            float oStart = 90f + visSweep / 2;
            float oEnd = 90f - visSweep / 2;
            // Shifts the band so it stays within 12..168 degrees, clear of the horizon line.
            if (oStart > 168f) { oEnd -= (oStart - 168f); oStart = 168f; }
            if (oEnd < 12f) { oStart += (12f - oEnd); oEnd = 12f; }

            // The backing band spans radii 332..528 and extends 1.5 degrees past the slices at
            // each end.
            float oInnerR = 332f, oOuterR = 528f;
            buildArcPath(oInnerR, oOuterR, oStart + 1.5f, oEnd - 1.5f);
            fillPaint.setShader(null);
            c.save();
            c.translate(0, 10 * scale);
            fillPaint.setColor(Color.argb(darkTheme ? 44 : 18, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
            c.drawPath(arrowPath, fillPaint);
            c.restore();
            c.save();
            c.translate(0, 4 * scale);
            fillPaint.setColor(Color.argb(darkTheme ? 58 : 24, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
            c.drawPath(arrowPath, fillPaint);
            c.restore();
            fillPaint.setShader(gradientMid);
            c.drawPath(arrowPath, fillPaint);
            fillPaint.setShader(null);
            strokePaint.setColor(dividerColor);
            strokePaint.setStrokeWidth(2 * scale);
            c.drawPath(arrowPath, strokePaint);

            // Slices step clockwise from oStart, so the first visible entry sits at the left end
            // of the band. With oStart 168, slice 0 spans 167.4 down to 142.6, leaving 0.6-degree
            // gaps on each side.
            for (int i = 0; i < visCount; i++) {
                // globalIdx is the index in the list, while i is only the position on screen.
                int globalIdx = fv + i;
                MenuItem item = list1.get(globalIdx);
                boolean focused = focusOnList && globalIdx == fi;
                float arcEnd = oStart - i * oTotalSweep - 0.6f;
                float arcStart = oStart - (i + 1) * oTotalSweep + 0.6f;
                // The focused slice grows outward while the animation runs.
                float outerR = focused ? animFraction * 10f + 520f : 520f;
                // The halo is drawn before buildArcPath for the slice, because drawHighlight
                // rebuilds arrowPath itself.
                if (focused) drawHighlight(340f, outerR, arcEnd, arcStart, c);
                buildArcPath(340f, outerR, arcEnd, arcStart);
                // An opaque paint colour lets the shader draw at full alpha; the shader supplies
                // the actual colours.
                fillPaint.setColor(Color.BLACK);
                fillPaint.setShader(focused ? gradientHighlight : gradientMid);
                c.drawPath(arrowPath, fillPaint);
                fillPaint.setShader(null);
                strokePaint.setColor(focused ? Color.WHITE : dividerColor);
                strokePaint.setStrokeWidth((focused ? 3f : 1.5f) * scale);
                c.drawPath(arrowPath, strokePaint);
                // An empty shortLabel falls back to the full title.
                String label = item.shortLabel.length() == 0 ? item.title : item.shortLabel;
                // Labels are centred between the inner and outer radii, which is 430 for an
                // unfocused slice.
                float avgMidR = (outerR + 340f) / 2f;
                float midAngle = (arcStart + arcEnd) / 2f;
                int rColor = focused ? Color.WHITE : primaryTextColor;
                // The label width is the chord across the slice at radius 430 (2 * 430 = 860),
                // times 0.86 for a margin. A 26-degree slice gives 860 * sin 13° ≈ 193, so about
                // 166 pixels at scale 1.
                float maxLabelWidth = scale * 860f * (float) Math.sin(
                        (float) Math.toRadians(oTotalSweep / 2.0)) * 0.86f;
                drawItem(c, label, item, avgMidR, midAngle, rColor, focused, maxLabelWidth);
            }

            // Position indicators: +N per side when items scroll offscreen.
            textPaint.setTypeface(normalTypeface);
            textPaint.setTextSize(23 * scale);
            textPaint.setColor(secondaryTextColor);
            float indicatorR = 430;
            // Counts of entries scrolled off each end are drawn 5 degrees past the band at radius
            // 430. For example, ten entries with fv 2 show "+2" before the band and "+2" after it
            // (10 - 2 - 6).
            if (fv > 0) {
                double midStartAngle = Math.toRadians(oStart + 5);
                float x = centerX + indicatorR * scale * (float) Math.cos(midStartAngle);
                float y = centerY - indicatorR * scale * (float) Math.sin(midStartAngle);
                c.drawText("+" + fv, x, y + 8 * scale, textPaint);
            }
            int below = listSize - fv - visCount;
            if (below > 0) {
                double midEndAngle = Math.toRadians(oEnd - 5);
                float x = centerX + indicatorR * scale * (float) Math.cos(midEndAngle);
                float y = centerY - indicatorR * scale * (float) Math.sin(midEndAngle);
                c.drawText("+" + below, x, y + 8 * scale, textPaint);
            }
        }

        // -- Inner ring background for the top-level groups --
        buildArcPath(126, 308, 178, 2);
        // The group ring's backing band spans 178 to 2 degrees at radii 126..308. Group slices sit
        // inside it at 132..300, and the selected slice reaches out to 334.
        fillPaint.setShader(null);
        c.save();
        c.translate(0, 10 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 44 : 18, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawPath(arrowPath, fillPaint);
        c.restore();
        c.save();
        c.translate(0, 4 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 58 : 24, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawPath(arrowPath, fillPaint);
        c.restore();
        fillPaint.setShader(gradientTop);
        c.drawPath(arrowPath, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setColor(dividerColor);
        strokePaint.setStrokeWidth(2 * scale);
        c.drawPath(arrowPath, strokePaint);

        // -- Group slices --

        for (int i = 0; i < n; i++) {
            boolean selected = i == selectedIndex;
            // A slice is pressed when it is the selected group and focus is on the group ring;
            // only then does it get the halo and the accent gradient.
            boolean pressed = selected && !focusOnList;
            // Group 0 starts at 180 degrees (the left side), and each slice is inset 1 degree on
            // both sides. With four groups, group 0 spans 179 to 136.
            float angle1 = 180 - i * oSweep - 1;
            float angle2 = 180 - (i + 1) * oSweep + 1;
            float arcOuterR = selected ? 334f : 300f;
            if (pressed) drawHighlight(132f, arcOuterR, angle1, angle2, c);
            buildArcPath(132f, arcOuterR, angle1, angle2);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setShader(pressed ? gradientHighlight : selected ? gradientSelected : gradientTop);
            c.drawPath(arrowPath, fillPaint);
            fillPaint.setShader(null);
            strokePaint.setColor(pressed ? Color.WHITE : (selected ? selectedStartColor : dividerColor));
            strokePaint.setStrokeWidth((pressed ? 3f : selected ? 2.5f : 1.5f) * scale);
            c.drawPath(arrowPath, strokePaint);
            int textColor = pressed ? Color.WHITE : selected ? primaryTextColor : mutedTextColor;
            float sectionR = 216;
            float sectionMidAngle = (angle1 + angle2) / 2f;
            // The chord at radius 216 is 2 * 216 = 432. Four groups give 432 * sin 22.5° ≈ 165,
            // and times 0.86 that is about 142 pixels.
            float sectionMaxWidth = scale * 432f * (float) Math.sin(
                    (float) Math.toRadians(oSweep / 2.0)) * 0.86f;
            // drawItem takes a MenuItem, so a temporary one is built from the group's title and
            // hint to reuse the glyph drawing for group slices.
            drawItem(c, items.get(i).title,
                    new MenuItem(items.get(i).title, "", items.get(i).hint,
                            false, null, "", 0),
                    sectionR, sectionMidAngle, textColor, selected, sectionMaxWidth);
        }

        // Logo hub in the centre.
        c.save();
        // The clip ends 38 scaled pixels below the hub centre, cutting off the lower part of the
        // 120-radius disc and its shadows.
        c.clipRect(centerX - 136 * scale, centerY - 136 * scale,
                centerX + 136 * scale, centerY + 38 * scale);
        RectF logoRect = tempRect;
        logoRect.set(centerX - 120 * scale, centerY - 120 * scale,
                centerX + 120 * scale, centerY + 120 * scale);
        fillPaint.setShader(null);
        c.save();
        c.translate(0, 10 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 44 : 18, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawOval(logoRect, fillPaint);
        c.restore();
        c.save();
        c.translate(0, 4 * scale);
        fillPaint.setColor(Color.argb(darkTheme ? 58 : 24, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        c.drawOval(logoRect, fillPaint);
        c.restore();
        fillPaint.setColor(Color.BLACK);
        fillPaint.setShader(radialShade);
        // radialShade is centred 48 scaled pixels above the hub, so the disc is lightest in its
        // upper part.
        c.drawCircle(centerX, centerY, 120 * scale, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setColor(selectedStartColor);
        strokePaint.setStrokeWidth(5 * scale);
        c.drawCircle(centerX, centerY, 120 * scale, strokePaint);

        // Logo glyph, drawn in a 42-unit wide coordinate space.
        float gearScale = 66f * scale / 42f;
        c.save();
        // The glyph's painted height runs from y 61.5 (the top of the arch curve) to 102, and its
        // middle is 81.75. Translating by that amount centres the glyph 22 scaled pixels above the
        // hub, and x 0..42 maps to centerX ± 33 at scale 1 (66 / 42 ≈ 1.57 per unit).
        c.translate(centerX - 21 * gearScale, centerY - 22 * scale - 81.75f * gearScale);
        c.scale(gearScale, gearScale);
        // Stroke width 7 is in glyph units, so it scales along with gearScale.
        Paint gearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gearPaint.setStyle(Paint.Style.STROKE);
        gearPaint.setStrokeWidth(7f);
        gearPaint.setStrokeCap(Paint.Cap.ROUND);
        gearPaint.setStrokeJoin(Paint.Join.ROUND);
        gearPaint.setColor(darkTheme ? Color.WHITE : Color.rgb(11, 18, 32));
        c.drawPath(gearPath, gearPaint);
        gearPaint.setColor(selectedStartColor);
        gearPaint.setStrokeCap(Paint.Cap.BUTT);
        // The accent overlays the left leg from y 86 to 102 and uses butt caps so it does not
        // spill past the arch's round cap at the top.
        c.drawPath(gearSpokePath, gearPaint);
        gearPaint.setStyle(Paint.Style.FILL);
        // A 3.5-radius disc, half the stroke width, rounds the bottom end of the butt-capped
        // accent.
        c.drawCircle(0f, 102f, 3.5f, gearPaint);
        c.restore();
        // The two restores undo the glyph transform first and then the hub clip.
        c.restore();

        drawConfirmDialog(c);
    }

    /**
     * Draws a horizontal arrow hint; {@code bold} makes it point right.
     */
    public static final void drawCaretLeft(float y, float centerX, Canvas c, WheelMenuView v, boolean bold) {
        // The shaft is 26 scaled pixels long, centred on centerX and 7 above y. The two head
        // strokes run 10 back from the tip, one to y - 17 and one to y + 3.
        float X = bold ? 1 : -1;
        float halfWidth = 13 * v.scale;
        float lineY = y - 7 * v.scale;
        c.drawLine(centerX - halfWidth, lineY, centerX + halfWidth, lineY, v.strokePaint);
        float tipX = 13 * X * v.scale + centerX;
        float headOffset = X * 10;
        c.drawLine(tipX, y - 7 * v.scale, tipX - headOffset * v.scale,
                y - 17 * v.scale, v.strokePaint);
        c.drawLine(tipX, y - 7 * v.scale, tipX - headOffset * v.scale,
                3 * v.scale + y, v.strokePaint);
    }

    /**
     * Draws a vertical arrow hint; {@code bold} makes it point up.
     */
    public static final void drawCaretRight(float y, float centerX, Canvas c, WheelMenuView v, boolean bold) {
        // Bold makes X -1, which puts the tip at y - 20 (the top of the shaft); otherwise the tip
        // is at y + 6 (the bottom).
        float X = bold ? -1 : 1;
        float tipY = y - 7 * v.scale + 13 * X * v.scale;
        c.drawLine(centerX, y - 20 * v.scale, centerX, 6 * v.scale + y, v.strokePaint);
        float headOffset = X * 10;
        c.drawLine(centerX, tipY, centerX - 10 * v.scale, tipY - v.scale * headOffset, v.strokePaint);
        c.drawLine(centerX, tipY, 10 * v.scale + centerX, tipY - headOffset * v.scale, v.strokePaint);
    }

    /**
     * Scratch rectangle shared by the title panel, pills, arcs, icons and the key-hint row; any
     * helper may overwrite it.
     */
    public final RectF tempRect = new RectF();

    /** Amber used for warnings. */
    public final int amberColor = Color.rgb(245, 158, 11);

    // Logo glyph: an arch with an accent stroke on its left leg.
    public final Path gearPath = new Path();
    /**
     * Both paths are in glyph units. The arch rises from 0,102, curves over between x 0 and 42,
     * and comes down to 42,102, and the spoke covers the lower part of the left leg.
     */
    public final Path gearSpokePath = new Path();
    {
        gearPath.moveTo(0f, 102f);
        gearPath.lineTo(0f, 78f);
        gearPath.cubicTo(0f, 56f, 42f, 56f, 42f, 78f);
        gearPath.lineTo(42f, 102f);
        gearSpokePath.moveTo(0f, 86f);
        gearSpokePath.lineTo(0f, 102f);
    }

    /**
     * Builds a closed ring sector. Angles are degrees counter-clockwise from the positive x axis,
     * with start greater than end, while Canvas measures clockwise, hence the negation. For
     * example, 178 and 2 give an outer arc starting at -178 and sweeping 176 degrees clockwise
     * over the top of the hub.
     */
    public final void buildArcPath(float rInner, float rOuter, float start, float end) {
        float sweepAngle = start - end;
        float distance1 = rInner * scale;
        float distance2 = rOuter * scale;
        float startAngle = -start;
        arrowPath.reset();
        tempRect.set(centerX - distance2, centerY - distance2, centerX + distance2, centerY + distance2);
        // forceMoveTo true begins a new contour rather than joining anything left in the path.
        arrowPath.arcTo(tempRect, startAngle, sweepAngle, true);
        tempRect.set(centerX - distance1, centerY - distance1, centerX + distance1, centerY + distance1);
        // Passing false joins the inner arc to the end of the outer arc with a straight edge, and
        // close() adds the other radial edge.
        arrowPath.arcTo(tempRect, -end, -sweepAngle, false);
        arrowPath.close();
    }

    /**
     * Draws one slice's icon or glyph, its active, warning, order and priority
     * marks, and its label lines, centred at the given radius and angle.
     */
    public final void drawItem(Canvas c, String text, MenuItem item,
                          float r, float degrees, int color, boolean bold,
                          float maxTextWidth) {
        // Screen y subtracts the sine because y grows downward, so 90 degrees lies straight above
        // the hub.
        double radians = Math.toRadians(degrees);
        float x = centerX + r * scale * (float) Math.cos(radians);
        float y = centerY - r * scale * (float) Math.sin(radians);
        textPaint.setTypeface(bold ? boldTypeface : normalTypeface);
        textPaint.setTextSize(27 * scale);
        textPaint.setColor(color);
        // Ellipsizing uses the label size set just above, because ellipsizeText measures with
        // textPaint.
        List<String> labels = StringsKt.lines(ellipsizeText(text, maxTextWidth));
        float iconSize = 38 * scale;
        // The icon and label lines are centred on the polar point. One line gives 38 + 31 = 69
        // scaled pixels, so iconCenterY = y - 34.5 + 16 = y - 18.5.
        float labelHeight = iconSize + labels.size() * 31 * scale;
        float iconCenterY = y - labelHeight / 2 + 16 * scale;
        float pressScale = 1.15f;
        c.save();
        // Enlarges only the glyph by 15% around its own centre. The restore below keeps badges and
        // labels at normal size.
        c.scale(pressScale, pressScale, x, iconCenterY);
        // A supplied icon replaces the drawn glyph.
        Drawable icon = item.icon;
        if (icon != null) {
            // Drawable bounds form a square 40 scaled pixels wide around the icon centre.
            int px = (int) (20 * scale);
            icon.setBounds((int) (x - px), (int) (iconCenterY - px),
                    (int) (x + px), (int) (iconCenterY + px));
            icon.draw(c);
        } else {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(2.6f * scale);
        fillPaint.setShader(null);
        fillPaint.setColor(color);
        switch (item.hint) {
            case "moon": {
                // Crescent: outer disc minus an offset inner disc (Path.Op.DIFFERENCE).
                arrowPath.reset();
                arrowPath.addCircle(x, iconCenterY, 14 * scale, Path.Direction.CW);
                Path cut = new Path();
                cut.addCircle(x + 9 * scale, iconCenterY - 7 * scale, 12 * scale,
                        Path.Direction.CW);
                arrowPath.op(cut, Path.Op.DIFFERENCE);
                fillPaint.setStyle(Paint.Style.FILL);
                c.drawPath(arrowPath, fillPaint);
                break;
            }
            case "sun":
                c.drawCircle(x, iconCenterY, 7 * scale, fillPaint);
                // Eight rays every 45 degrees, running from radius 11 to 16 around a filled disc
                // of radius 7.
                for (int n = 0; n < 8; n++) {
                    double angle = Math.toRadians(n * 45);
                    float cosine = (float) Math.cos(angle);
                    float sine = (float) Math.sin(angle);
                    c.drawLine(x + 11 * scale * cosine, iconCenterY + 11 * scale * sine,
                            x + 16 * scale * cosine, iconCenterY + 16 * scale * sine, strokePaint);
                }
                break;
            case "power":
                c.drawLine(x, iconCenterY - 15 * scale, x, iconCenterY - 3 * scale, strokePaint);
                tempRect.set(x - 13 * scale, iconCenterY - 11 * scale,
                        x + 13 * scale, iconCenterY + 15 * scale);
                // The arc starts at -50 and sweeps 280 degrees, leaving a gap at the top where the
                // vertical stroke sits.
                c.drawArc(tempRect, -50, 280, false, strokePaint);
                break;
            case "layout":
            case "split": {
                float w = 15 * scale, h = 11 * scale;
                tempRect.set(x - w, iconCenterY - h, x + w, iconCenterY + h);
                c.drawRoundRect(tempRect, 4 * scale, 4 * scale, strokePaint);
                // "split" adds a vertical divider inside the rounded box, while "layout" draws a
                // horizontal stroke instead.
                if ("split".equals(item.hint)) {
                    c.drawLine(x, iconCenterY - h, x, iconCenterY + h, strokePaint);
                } else {
                    c.drawLine(x - 9 * scale, iconCenterY + w, x + 9 * scale, iconCenterY + w,
                            strokePaint);
                }
                break;
            }
            case "gear":
                c.drawCircle(x, iconCenterY, 6 * scale, strokePaint);
                for (int n = 0; n < 8; n++) {
                    double angle = Math.toRadians(n * 45);
                    float cosine = (float) Math.cos(angle);
                    float sine = (float) Math.sin(angle);
                    c.drawLine(x + 10 * scale * cosine, iconCenterY + 10 * scale * sine,
                            x + 15 * scale * cosine, iconCenterY + 15 * scale * sine, strokePaint);
                }
                break;
            case "qr": {
                // Three rounded squares plus two filled dots.
                for (float[] origin : new float[][]{ {-14, -14}, {4, -14}, {-14, 4} }) {
                    tempRect.set(x + origin[0] * scale, iconCenterY + origin[1] * scale,
                            x + (origin[0] + 10) * scale, iconCenterY + (origin[1] + 10) * scale);
                    c.drawRoundRect(tempRect, 2 * scale, 2 * scale, strokePaint);
                }
                c.drawCircle(x + 7 * scale, iconCenterY + 7 * scale, 1.8f * scale, fillPaint);
                c.drawCircle(x + 12 * scale, iconCenterY + 12 * scale, 1.8f * scale, fillPaint);
                break;
            }
            case "info":
                c.drawCircle(x, iconCenterY, 14 * scale, strokePaint);
                c.drawLine(x, iconCenterY - scale, x, iconCenterY + 7 * scale, strokePaint);
                c.drawCircle(x, iconCenterY - 7 * scale, 1.8f * scale, fillPaint);
                break;
            case "diag": {
                arrowPath.reset();
                // A baseline at +2 broken by a peak up to -8 and a dip down to +10.
                float d = 15 * scale, v = 8 * scale, base = 2 * scale;
                arrowPath.moveTo(x - d, iconCenterY + base);
                arrowPath.lineTo(x - v, iconCenterY + base);
                arrowPath.lineTo(x - 4 * scale, iconCenterY - v);
                arrowPath.lineTo(x + 3 * scale, iconCenterY + 10 * scale);
                arrowPath.lineTo(x + 7 * scale, iconCenterY + base);
                arrowPath.lineTo(x + d, iconCenterY + base);
                c.drawPath(arrowPath, strokePaint);
                break;
            }
            case "grid":
                for (float[] origin : new float[][]{ {-14, -14}, {-14, 3}, {3, -14}, {3, 3} }) {
                    tempRect.set(x + origin[0] * scale, iconCenterY + origin[1] * scale,
                            x + (origin[0] + 11) * scale, iconCenterY + (origin[1] + 11) * scale);
                    c.drawRoundRect(tempRect, 3 * scale, 3 * scale, strokePaint);
                }
                break;
            case "screen":
                tempRect.set(x - 14 * scale, iconCenterY - 14 * scale,
                        x + 14 * scale, iconCenterY + 14 * scale);
                // An open circle from 200 degrees sweeping 290, with a corner arrowhead at its
                // upper-left end.
                c.drawArc(tempRect, 200, 290, false, strokePaint);
                c.drawLine(x - 16 * scale, iconCenterY - 14 * scale,
                        x - 16 * scale, iconCenterY - 6 * scale, strokePaint);
                c.drawLine(x - 16 * scale, iconCenterY - 6 * scale,
                        x - 8 * scale, iconCenterY - 6 * scale, strokePaint);
                break;
            case "restart":
                tempRect.set(x - 13 * scale, iconCenterY - 13 * scale,
                        x + 13 * scale, iconCenterY + 13 * scale);
                // An open circle from -30 degrees sweeping 300, with a corner arrowhead at its
                // upper-right end.
                c.drawArc(tempRect, -30, 300, false, strokePaint);
                c.drawLine(x + 14 * scale, iconCenterY - 15 * scale,
                        x + 14 * scale, iconCenterY - 6 * scale, strokePaint);
                c.drawLine(x + 14 * scale, iconCenterY - 6 * scale,
                        x + 5 * scale, iconCenterY - 6 * scale, strokePaint);
                break;
            default: // Fallback glyph for unknown hints.
                tempRect.set(x - 13 * scale, iconCenterY - 13 * scale,
                        x + 13 * scale, iconCenterY + 13 * scale);
                c.drawRoundRect(tempRect, 8 * scale, 8 * scale, strokePaint);
                c.drawCircle(x, iconCenterY, 4 * scale, fillPaint);
                break;
        }
        }
        c.restore();
        int order = item.order;
        // The active dot moves to the left of the glyph when an order badge takes the right side,
        // and its halo radius grows from 6 to 9 with pulseFraction.
        if (item.selected) {
            // Pulsing dot marking an active entry.
            fillPaint.setShader(null);
            fillPaint.setColor(Color.argb((int) (195 * pulseFraction + 60),
                    Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor)));
            float badgeX = order > 0 ? x - 24 * scale : 22 * scale + x;
            c.drawCircle(badgeX, iconCenterY - 14 * scale, (6 + 3 * pulseFraction) * scale, fillPaint);
            fillPaint.setColor(highlightColor);
            c.drawCircle(badgeX, iconCenterY - 14 * scale, 5 * scale, fillPaint);
        }
        // item.warning must be non-null here. The warning dot moves to the left when the entry is
        // also selected.
        if (item.warning.length() > 0) {
            // White/amber warning dot.
            float warningX = x + (item.selected ? -22 * scale : 22 * scale);
            fillPaint.setShader(null);
            fillPaint.setColor(Color.WHITE);
            c.drawCircle(warningX, iconCenterY - 14 * scale, 8 * scale, fillPaint);
            fillPaint.setColor(amberColor);
            c.drawCircle(warningX, iconCenterY - 14 * scale, 6 * scale, fillPaint);
        }
        // The order number sits on a disc 26 scaled pixels right of the glyph, with colours
        // inverted for the focused slice. Size, typeface and colour are saved and restored so the
        // label lines below keep the label style.
        if (order > 0) {
            float badgeX = x + 26 * scale;
            float badgeY = iconCenterY - 14 * scale;
            fillPaint.setShader(null);
            fillPaint.setColor(bold ? Color.WHITE : selectedEndColor);
            c.drawCircle(badgeX, badgeY, 13 * scale, fillPaint);
            float oldTextSize = textPaint.getTextSize();
            Typeface oldTypeface = textPaint.getTypeface();
            int oldColor = textPaint.getColor();
            textPaint.setTextSize(21 * scale);
            textPaint.setTypeface(boldTypeface);
            textPaint.setColor(bold ? selectedEndColor : Color.WHITE);
            c.drawText(String.valueOf(order), badgeX, badgeY + 7.5f * scale, textPaint);
            textPaint.setTextSize(oldTextSize);
            textPaint.setTypeface(oldTypeface);
            textPaint.setColor(oldColor);
        }
        // Label lines start 48 scaled pixels below the icon centre and step down 31 each.
        int lineIndex = 0;
        for (String line : labels) {
            c.drawText(line, x, iconCenterY + 48 * scale + lineIndex++ * 31 * scale, textPaint);
        }
        int priority = item.priority;
        // Only priorities 1 to 9 are drawn; 0, negatives and two-digit values show nothing. The
        // colour is then reset to the label colour.
        if (priority >= 1 && priority < 10) {
            // Single-digit priority number above the glyph.
            float oldTextSize = textPaint.getTextSize();
            Typeface oldTypeface = textPaint.getTypeface();
            textPaint.setTextSize(23 * scale);
            textPaint.setTypeface(boldTypeface);
            textPaint.setColor(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color)));
            c.drawText(String.valueOf(priority), x, iconCenterY - 30 * scale, textPaint);
            textPaint.setTextSize(oldTextSize);
            textPaint.setTypeface(oldTypeface);
            textPaint.setColor(color);
        }
    }

    /**
     * Cuts the text with an ellipsis at the end so it fits maxWidth as measured with textPaint's
     * current size and typeface, so callers must set those first.
     */
    public final String ellipsizeText(String text, float maxWidth) {
        return TextUtils.ellipsize(text, textPaint, maxWidth,
                TextUtils.TruncateAt.END).toString();
    }

    /**
     * Draws two nested accent halos. The outer one extends 10 inside and 12 outside the radii and
     * 1.6 degrees past each end at alpha 32; the inner one uses half those margins at alpha 52.
     * arrowPath is left holding the inner halo, so the caller must rebuild the slice path
     * afterwards.
     */
    public final void drawHighlight(float radius, float radius2, float start, float end, Canvas c) {
        fillPaint.setShader(null);
        buildArcPath(radius - 10f, radius2 + 12f, start + 1.6f, end - 1.6f);
        fillPaint.setColor(Color.argb(32, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        c.drawPath(arrowPath, fillPaint);
        buildArcPath(radius - 5f, radius2 + 6f, start + 0.8f, end - 0.8f);
        fillPaint.setColor(Color.argb(52, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        c.drawPath(arrowPath, fillPaint);
    }

    /**
     * Returns false only for keys it does not handle. Handled keys are consumed on up and repeat
     * events as well, but only ACTION_DOWN changes state, followed by clampScroll where focus or
     * list changed and then startAnimation.
     */
    public final boolean handleKey(KeyEvent e) {
        int keycode = e.getKeyCode();
        boolean keyCenter = keycode == KeyEvent.KEYCODE_DPAD_CENTER
                || keycode == KeyEvent.KEYCODE_ENTER
                || keycode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keycode == KeyEvent.KEYCODE_BUTTON_A;
        if (!keyCenter && keycode != KeyEvent.KEYCODE_DPAD_LEFT
                && keycode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keycode != KeyEvent.KEYCODE_DPAD_UP
                && keycode != KeyEvent.KEYCODE_DPAD_DOWN
                && keycode != KeyEvent.KEYCODE_BACK
                && keycode != KeyEvent.KEYCODE_MENU
                && keycode != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN || items.isEmpty()) {
            // Handled keys are consumed on every action.
            return true;
        }
        // While a child list is open, Back closes it instead of dismissing. The per-group cursors
        // were untouched, so the group list reappears with its old focus.
        if ((keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_ESCAPE)
                && parentItem != null) {
            // Back closes an opened child list before dismissing the menu.
            parentItem = null;
            focusOnList = true;
            clampScroll();
            startAnimation();
            return true;
        }
        if (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_MENU
                || keycode == KeyEvent.KEYCODE_ESCAPE) {
            listener.invoke();
            return true;
        }

        // In list mode, left and right move focus by one without wrapping, and Down hands focus to
        // the group ring. In group mode, left and right switch groups, and Up or Enter returns to
        // the list.
        List<MenuItem> currentList = getCurrentList();
        if (focusOnList) {
            if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getFocusIndex() > 0) { setFoc(getFocusIndex() - 1); clampScroll(); startAnimation(); }
            } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (getFocusIndex() < currentList.size() - 1) { setFoc(getFocusIndex() + 1); clampScroll(); startAnimation(); }
            } else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusOnList = false; startAnimation();
            } else if (keyCenter && e.getRepeatCount() == 0) {
                // Only the first press acts (repeat count 0), so holding the key does not open or
                // run entries repeatedly.
                MenuItem focused = CollectionsKt.getOrNull(currentList, getFocusIndex());
                if (focused != null) enterItem(focused);
            }
        } else {
            if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Changing group drops any open child list, and the new group's saved cursor and
                // scroll take effect.
                if (selectedIndex > 0) { selectedIndex--; parentItem = null; clampScroll(); startAnimation(); }
            } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (selectedIndex < items.size() - 1) { selectedIndex++; parentItem = null; clampScroll(); startAnimation(); }
            } else if (keycode == KeyEvent.KEYCODE_DPAD_UP || keyCenter) {
                focusOnList = true; startAnimation();
            }
        }
        return true;
    }

    /**
     * An entry without options runs its action. An entry with options becomes parentItem, and its
     * options become the current list, focused on the first selected option (or 0) and scrolled to
     * the top before clampScroll.
     */
    public final void enterItem(MenuItem item) {
        List<MenuItem> sub = item.options;
        if (sub == null) {
            // Leaf entry: run its action.
            item.action.invoke();
            return;
        }
        parentItem = item;
        int selectedChild = -1;
        int entryIndex = 0;
        for (MenuItem entry : sub) {
            if (entry.selected) { selectedChild = entryIndex; break; }
            entryIndex++;
        }
        childFocusIndex = Math.max(0, selectedChild);
        firstVisible = 0;
        clampScroll();
        startAnimation();
    }

    /**
     * Restarts the 180 ms focus animation from 0. OvershootInterpolator(1.3) carries animFraction
     * slightly past 1 before it settles, so the focused slice briefly reaches beyond radius 530.
     * Each update invalidates, and the final invalidate redraws the new state immediately.
     */
    public final void startAnimation() {
        if (animator != null) animator.cancel();
        animFraction = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(180);
        animator.setInterpolator(new OvershootInterpolator(1.3f));
        animator.addUpdateListener(animation -> {
            animFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
        invalidate();
    }

    /** Focuses the entry at the given 1-based position and opens it. */
    public final void focusChildAt(int actualIndex) {
        // Does nothing unless some entry of the selected group has options and the position is at
        // least 1. For example, 3 focuses and opens index 2; a leaf at that position has its
        // action run by enterItem.
        if (!hasChildren() || actualIndex < 1) return;
        List<MenuItem> list = getCurrentList();
        MenuItem item = CollectionsKt.getOrNull(list, actualIndex - 1);
        if (item == null) return;
        focusOnList = true;
        setFoc(actualIndex - 1);
        clampScroll();
        startAnimation();
        enterItem(item);
    }

    /**
     * Draws the bottom key-hint row only when titles holds exactly three non-empty strings: four
     * arrow carets then titles[0], an OK key box then titles[1], and a return arrow then
     * titles[2].
     */
    public final void drawConfirmDialog(Canvas c) {
        if (titles.size() != 3 || titles.stream().anyMatch(String::isEmpty)) return;
        textPaint.setTypeface(normalTypeface);
        textPaint.setTextSize(24 * scale);
        textPaint.setColor(secondaryTextColor);
        // Each width includes the space before its label: 156 scaled pixels for the carets, 76 for
        // the OK box and 48 for the return arrow.
        float leftLabelWidth = 156 * scale + textPaint.measureText(titles.get(0));
        float middleLabelWidth = 76 * scale + textPaint.measureText(titles.get(1));
        float rightLabelWidth = 48 * scale + textPaint.measureText(titles.get(2));
        float rowPadding = 40 * scale;
        float rowWidth = rowPadding * 2 + (leftLabelWidth + middleLabelWidth + rightLabelWidth);
        float maxWidth = getWidth() - 96 * scale;
        // Shrinks the whole row around its centre point when it is wider than the view minus 96
        // scaled pixels. For example, a 1200-pixel row in a 1000-wide view at scale 1 gets 904 /
        // 1200 ≈ 0.75, while narrower rows stay at 1.
        float dialogScale = Math.min(1f, maxWidth / rowWidth);
        c.save();
        c.scale(dialogScale, dialogScale, centerX, getHeight() - 40 * scale);
        float left = centerX - rowWidth / 2f;
        float rowY = getHeight() - 40 * scale;
        // Arrow key hints.
        strokePaint.setColor(secondaryTextColor);
        strokePaint.setStrokeWidth(3 * scale);
        drawCaretLeft(rowY, left + 15 * scale, c, this, false);
        drawCaretLeft(rowY, left + 54 * scale, c, this, true);
        drawCaretRight(rowY, left + 93 * scale, c, this, true);
        drawCaretRight(rowY, left + 132 * scale, c, this, false);
        textPaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(titles.get(0), left + 156 * scale, rowY, textPaint);
        // Each group starts rowPadding (40 scaled pixels) after the end of the previous group's
        // width.
        float okX = leftLabelWidth + rowPadding + left;
        tempRect.set(okX, rowY - 33 * scale, okX + 58 * scale, rowY + 9 * scale);
        strokePaint.setColor(secondaryTextColor);
        c.drawRoundRect(tempRect, 11 * scale, 11 * scale, strokePaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(boldTypeface);
        textPaint.setColor(brightTextColor);
        c.drawText("OK", okX + 29 * scale, rowY - 3 * scale, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(normalTypeface);
        textPaint.setColor(secondaryTextColor);
        c.drawText(titles.get(1), okX + 76 * scale, rowY, textPaint);
        float backX = middleLabelWidth + rowPadding + okX;
        arrowPath.reset();
        arrowPath.moveTo(backX + 30 * scale, rowY + 2 * scale);
        arrowPath.lineTo(backX + 23 * scale, rowY + 2 * scale);
        tempRect.set(backX + 13 * scale, rowY - 17 * scale,
                backX + 32 * scale, rowY + 2 * scale);
        // A return arrow: a bottom stroke, a half circle on the right turning upward, then a top
        // stroke ending in a left-pointing head.
        arrowPath.arcTo(tempRect, 90, -180);
        arrowPath.lineTo(backX + 5 * scale, rowY - 17 * scale);
        c.drawPath(arrowPath, strokePaint);
        c.drawLine(backX + 5 * scale, rowY - 17 * scale,
                backX + 15 * scale, rowY - 27 * scale, strokePaint);
        c.drawLine(backX + 5 * scale, rowY - 17 * scale,
                backX + 15 * scale, rowY - 7 * scale, strokePaint);
        c.drawText(titles.get(2), backX + 48 * scale, rowY, textPaint);
        // Restores centred alignment, which the next frame's text draws assume.
        textPaint.setTextAlign(Paint.Align.CENTER);
        c.restore();
    }

    /**
     * Returns the cursor in effect: the child cursor while a child list is open, otherwise the
     * selected group's saved cursor. setFoc and setFst write to the same storage these getters
     * read, so callers never choose it themselves.
     */
    public final int getFocusIndex() {
        return parentItem != null ? childFocusIndex : selectedIndices[selectedIndex];
    }

    public final int getFirstVisible() {
        return parentItem != null ? firstVisible : firstVisibleIndices[selectedIndex];
    }

    private final void setFoc(int i) {
        if (parentItem != null) childFocusIndex = i;
        else selectedIndices[selectedIndex] = i;
    }

    private final void setFst(int i) {
        if (parentItem != null) firstVisible = i;
        else firstVisibleIndices[selectedIndex] = i;
    }

    /**
     * True only when the selected group has at least one entry with options. It checks the group,
     * not an open child list.
     */
    public final boolean hasChildren() {
        TitledList group = CollectionsKt.getOrNull(items, selectedIndex);
        List<MenuItem> children;
        return group != null
                && (children = group.items) != null
                && children.stream().anyMatch(child -> child.options != null);
    }

    /**
     * Falls back to the group's entries when parentItem has null options, and to an empty list
     * when selectedIndex has no group.
     */
    public final List<MenuItem> getCurrentList() {
        MenuItem parent = parentItem;
        if (parent != null) {
            List<MenuItem> children = parent.options;
            if (children != null) return children;
        }
        TitledList group = CollectionsKt.getOrNull(items, selectedIndex);
        return group != null ? group.items : Collections.emptyList();
    }

    /**
     * Keeps the focus inside the visible window and then the window inside the list. With 10
     * entries, a window of 6, first 0 and focus 7, first becomes 7 - 6 + 1 = 2. If the list then
     * shrinks to 3 entries, the window becomes 3 and first is bounded to 0..0.
     */
    public final void clampScroll() {
        if (items.isEmpty()) return;
        int size = getCurrentList().size();
        int visible = Math.min(size, VISIBLE);
        int focus = getFocusIndex();
        // Scrolls up just enough to show the focused entry at the top of the window.
        if (focus < getFirstVisible()) setFst(focus);
        if (focus > getFirstVisible() + visible - 1) setFst(focus - visible + 1);
        int maxFirst = size - visible;
        setFst(RangesKt.coerceIn(getFirstVisible(), 0, maxFirst < 0 ? 0 : maxFirst));
    }
}
