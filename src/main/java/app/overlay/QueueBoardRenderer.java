/*
 * Draws a queue-display overlay onto an Android Canvas in a fixed board coordinate space. draw
 * scales the canvas from the board's padX width to the screen width, then renders in order: the
 * scrolling ticker, the queue (as a card, a bottom bar or a slot tile), transport departures,
 * transit widgets through TickerLayouts, and finally the call pulse. Section data comes from
 * SessionCache.getData, keyed by section name and server time. State carried between frames
 * includes lastCallKey, hasLastCall and lastCallTime, which detect a newly called number for the
 * flash and pulse effects. The ticker fields cache built StaticLayouts until the ticker version,
 * color or font size changes.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class QueueBoardRenderer {
    /**
     * draw copies this into a local once per frame, so a frame keeps one config even if the field
     * is replaced meanwhile. While it is null, nothing is drawn.
     */
    public volatile ScreenConfig board;
    /**
     * Holds "n|at" for the first call seen on the last queue draw, or null when there was none.
     * Comparing against it is how a new call is detected.
     */
    public String lastCallKey;
    /**
     * Stays false until the first queue draw has run. This keeps the very first call seen from
     * counting as new and triggering a flash.
     */
    public boolean hasLastCall;
    /**
     * Server time, in ms, at which a new call key was seen. The value 0 means no call has been
     * seen yet. It drives the 2400 ms flash in the queue views and the 5000 ms pulse.
     */
    public long lastCallTime;
    /**
     * tickerText, tickerColor and tickerFontSize together form the cache key for tickerLayouts. A
     * change in any one of them rebuilds the layouts.
     */
    public int tickerColor;
    /**
     * Sum of every layout width plus one tickerSpacer per item. It is the length of one full
     * scroll cycle.
     */
    public float tickerTotalWidth;
    public float tickerFontSize;
    /**
     * True when a strict majority of ticker items begin with a right-to-left letter. Items are
     * then placed from the right edge.
     */
    public boolean tickerRtl;
    public final SessionCache boardState;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final TextPaint bodyPaint;
    public final TextPaint displayPaint;
    public final TextPaint nowServingPaint;
    public final TextPaint centeredPaint;
    public final RectF cardRect;
    public final TickerLayouts tickerHelper;
    /**
     * Letter spacing, in ems, added to labels in drawFittedText for left-to-right text only.
     */
    public final float letterSpacing;
    /**
     * DST_IN keeps the destination only where this paint's shader is opaque. Drawing a gradient
     * with it inside a layer fades the ticker's edges.
     */
    public final Paint fadePaint;
    /**
     * These start as NaN, and NaN never equals a float. The first edge-fade draw therefore always
     * builds its shader.
     */
    public float gradientStart;
    public float gradientEnd;
    public String tickerText;
    /**
     * tickerLayouts and tickerOffsets are parallel. Entry i of tickerOffsets is the start position
     * of layout i within one scroll cycle.
     */
    public List tickerLayouts;
    public float[] tickerOffsets;
    /**
     * Gap between ticker items. A dot is drawn at its midpoint.
     */
    public final float tickerSpacer;
    /**
     * Time base for ticker scrolling. draw measures elapsed time from the construction of this
     * renderer, not from server time.
     */
    public final long startNanos;
    /**
     * Gradient stop used by drawCard's side fade. The fill stays solid up to this fraction and
     * then fades to transparent at the far edge. The stroke is already transparent at this
     * fraction.
     */
    public final float fadeStop;
    public final long pulseFadeMs;
    public final long pulseCycleMs;
    /**
     * Passed as the fade amount when the ticker draws its own bar card, so 0.5 halves the card's
     * alpha.
     */
    public final float tickerCenterFactor;

    public QueueBoardRenderer(SessionCache boardState) {
        this.boardState = boardState;
        // All paints and cardRect are reused across draw steps,
        // so each step sets its own color, size and shader first.
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        this.strokePaint = p;
        this.bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.displayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.nowServingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        TextPaint n = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        n.setTextAlign(Paint.Align.CENTER);
        this.centeredPaint = n;
        this.cardRect = new RectF();
        this.tickerHelper = new TickerLayouts();
        this.letterSpacing = 0.1f;
        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.fadePaint = p2;
        this.gradientStart = Float.NaN;
        this.gradientEnd = Float.NaN;
        this.tickerText = "";
        this.tickerLayouts = CollectionsKt.emptyList();
        this.tickerOffsets = new float[0];
        this.tickerSpacer = 72.0f;
        this.startNanos = System.nanoTime();
        this.fadeStop = 0.5f;
        this.pulseFadeMs = 500L;
        this.pulseCycleMs = 5000L;
        this.tickerCenterFactor = 0.5f;
    }

    public static void setTextStyle(Paint paint, TypefaceFactory typefaces, String role, int weight, boolean rtl, float size, int color) {
        // The typeface is resolved for the role, weight, direction and size, and the remaining
        // arguments are passed through unchanged. Every draw step calls this before drawing text,
        // because the paints are shared.
        paint.setTypeface(TypefaceFactory.getTypefaceDefault(typefaces, role, weight, rtl, size, false, 112));
        paint.setTextSize(size);
        paint.setColor(color);
    }

    /** Top-left corner of a card, either from explicit coordinates or from a named corner of the box. */
    public static Pair calcPosition(LivePlace mode, CubicBezier inset, float width, float height, boolean rtl) {
        // Explicit x and y are treated as the card's center, and the function returns the top-left
        // corner. For example, x=960 with width 440 in left-to-right gives left=740. In RTL
        // without rx, x is mirrored within 1920, so x=500 becomes center 1420.
        Float x = mode.x;
        if (x != null) {
            Float y = mode.y;
            if (y != null) {
                float centerX;
                if (!rtl) {
                    centerX = x;
                } else {
                    Float rtlX = mode.rx;
                    if (rtlX != null) {
                        centerX = rtlX;
                    } else {
                        centerX = 1920.0f - x;
                    }
                }
                // Boxed Float values are used here because the result is returned inside a kotlin
                // Pair and read back as a Number.
                Float left = centerX - width / 2.0f;
                float centerY;
                Float rtlY;
                if (rtl && (rtlY = mode.ry) != null) {
                    centerY = rtlY;
                } else {
                    centerY = y;
                }
                Float top = centerY - height / 2.0f;
                return new Pair(left, top);
            }
        }
        String position = mode.position;
        // The inset box supplies p1x and p1y as left and top, and p2x and p2y as width and height.
        // Corners sit 24 units inside it. For a box 0,0,1920,1080 and a card 440×200, right=1456
        // and bottom=856.
        float boxX = inset.p1x;
        float left = boxX + 24.0f;
        float right = boxX + inset.p2x - 24.0f - width;
        float boxY = inset.p1y;
        float top = boxY + 24.0f;
        float bottom = boxY + inset.p2y - 24.0f - height;
        if (position.equals("top_right")) {
            return new Pair(right, top);
        } else if (position.equals("bottom_left")) {
            return new Pair(left, bottom);
        } else if (position.equals("top_left")) {
            return new Pair(left, top);
        }
        // Any position value other than the three named ones, including "bottom_right", falls back
        // to the bottom-right corner.
        return new Pair(right, bottom);
    }

    public static void drawCard(QueueBoardRenderer renderer, Canvas canvas, ColorPalette colors, float left, float top, float width, float height, float fade, String fadeSide, int defaults) {
        // defaults is a bit mask. 0x40 forces fade to 0 and 0x80 drops the side gradient. Callers
        // pass 64 (no fade, side kept), 192 (neither) or 128 (fade kept, no side).
        if ((defaults & 0x40) != 0) {
            fade = 0.0f;
        }
        String side;
        if ((defaults & 0x80) != 0) {
            side = null;
        } else {
            side = fadeSide;
        }
        boolean dark = colors.isDark();
        Paint fill = renderer.fillPaint;
        float alpha;
        String colorName;
        if (dark) {
            // fade scales the card's opacity down. For example, the ticker's fade of 0.5 on a dark
            // palette gives 0.5 × 0.97 = 0.485 alpha.
            alpha = (1.0f - fade) * 0.97f;
            colorName = "surface2";
        } else {
            alpha = (1.0f - fade) * 0.94f;
            colorName = "bg";
        }
        fill.setColor(colors.color(colorName, alpha));
        Paint stroke = renderer.strokePaint;
        stroke.setColor(dark ? colors.color("accent2", 0.22f) : colors.color("line", 1.0f));
        stroke.setStrokeWidth(2.0f);
        // The side gradient runs horizontally across the card. "right" makes it solid at the left
        // edge and transparent at the right; any other value reverses this.
        if (side != null) {
            Pair pair;
            if (side.equals("right")) {
                pair = new Pair(left, left + width);
            } else {
                pair = new Pair(left + width, left);
            }
            float floatValue = ((Number) pair.component1()).floatValue();
            float floatValue2 = ((Number) pair.component2()).floatValue();
            // Masking with 0xffffff keeps the RGB and zeroes the alpha, so the gradient fades the
            // same color rather than darkening toward black.
            int[] fillColors = {fill.getColor(), fill.getColor(), fill.getColor() & 0xffffff};
            float stop = renderer.fadeStop;
            float[] fillStops = {0.0f, stop, 1.0f};
            Shader.TileMode mode = Shader.TileMode.CLAMP;
            fill.setShader(new LinearGradient(floatValue, 0.0f, floatValue2, 0.0f, fillColors, fillStops, mode));
            int[] strokeColors = {stroke.getColor(), stroke.getColor() & 0xffffff};
            float[] strokeStops = {0.0f, stop};
            stroke.setShader(new LinearGradient(floatValue, 0.0f, floatValue2, 0.0f, strokeColors, strokeStops, mode));
        }
        RectF rect = renderer.cardRect;
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, 22.0f, 22.0f, fill);
        // Insetting by 1 keeps the 2-unit stroke inside the filled shape. The radius drops to 21
        // to follow the smaller rectangle.
        rect.inset(1.0f, 1.0f);
        canvas.drawRoundRect(rect, 21.0f, 21.0f, stroke);
        // Shaders are cleared because fillPaint and strokePaint are shared. Without this, later
        // solid fills would inherit the gradient.
        fill.setShader(null);
        stroke.setShader(null);
    }

    public static void drawEllipsizedText(Canvas canvas, TextPaint paint, String text, float x, float y, float maxWidth, boolean rtl) {
        // Text is first ellipsized to fit maxWidth. In RTL it is right-aligned inside the span
        // from x to x+maxWidth. For example, x=100, maxWidth=300 and text width 120 draw at 280.
        String obj = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
        float measureText = paint.measureText(obj);
        canvas.drawText(obj, rtl ? x + maxWidth - measureText : x, y, paint);
    }

    public static void drawCenteredText(Canvas canvas, TextPaint paint, String text, float centerX, float y, float maxWidth) {
        String obj = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
        // The left edge is computed from the measured width. The result is centered only when the
        // paint is left-aligned.
        canvas.drawText(obj, centerX - paint.measureText(obj) / 2.0f, y, paint);
    }

    public static int withAlpha(int color, float alpha) {
        // Replaces the alpha byte and keeps RGB. Alpha is clamped to 0..1 before scaling, so 0.6
        // gives 153 and 1.5 gives 255.
        return color & 0xffffff | (int) (RangesKt.coerceIn(alpha, 0.0f, 1.0f) * 255.0f) << 24;
    }

    /** One channel of a 78/22 mix of two colors, shifted back into place. */
    public static final int blendChannel(int start, int end, int channel) {
        // The shift selects red (16), green (8) or blue (0). For example, start 200 and end 100
        // give 0.78×200 + 0.22×100 = 178.
        return RangesKt.coerceIn((int) ((end >> channel & 0xff) * 0.22f + 0.78f * (start >> channel & 0xff)), 0, 255) << channel;
    }

    public static TileColors buildColors(ColorPalette palette, Boolean dark) {
        // A null dark means the slot sets no theme. Plain palette colors are returned with a null
        // fill, and drawCallTile then draws a normal drawCard card.
        if (dark == null) {
            int ink = palette.color("ink", 1.0f);
            int muted = palette.color("ink_muted", 1.0f);
            int label = palette.color("ink_muted", 1.0f);
            int accent = palette.color("accent", 1.0f);
            int line = palette.color("line", 1.0f);
            return new TileColors(null, 0, ink, muted, label, accent, line);
        }
        // highlight falls back to the palette's accent when the palette defines no "highlight"
        // color.
        int highlight = palette.colors.containsKey("highlight") ? palette.color("highlight", 1.0f) : palette.color("accent", 1.0f);
        boolean sameTheme = dark.equals(palette.isDark());
        String bg = "bg";
        // When the slot's theme differs from the palette's, the tile keeps the palette's own card
        // fill and stroke, and highlight is used for both label and accent.
        if (!sameTheme) {
            Integer fill = palette.color(palette.isDark() ? "surface2" : bg, 1.0f);
            int stroke = palette.isDark() ? palette.color("accent2", 0.22f) : palette.color("line", 1.0f);
            int ink = palette.color("ink", 1.0f);
            int muted = palette.color("ink_muted", 1.0f);
            int line = palette.color("line", 1.0f);
            return new TileColors(fill, stroke, ink, muted, highlight, highlight, line);
        }
        // When the themes match, the tile is inverted. Its fill becomes the palette ink, and text
        // uses base, which is surface2 on a dark palette that has it and bg otherwise.
        int base = palette.color(palette.isDark() && palette.colors.containsKey("surface2") ? "surface2" : bg, 1.0f);
        TileColors result;
        if (dark) {
            Integer fill = palette.color("ink", 1.0f);
            int stroke = withAlpha(base, 0.14f);
            int muted = withAlpha(base, 0.7f);
            // Each shifted channel is OR-ed with 0xff000000, so the result is an opaque color
            // mixing 78% highlight with 22% base.
            int label = blendChannel(highlight, base, 16) | 0xff000000 | blendChannel(highlight, base, 8) | blendChannel(highlight, base, 0);
            int accent = blendChannel(highlight, base, 16) | 0xff000000 | blendChannel(highlight, base, 8) | blendChannel(highlight, base, 0);
            int line = withAlpha(base, 0.2f);
            result = new TileColors(fill, stroke, base, muted, label, accent, line);
        } else {
            Integer fill = palette.color("ink", 1.0f);
            int stroke = withAlpha(base, 0.14f);
            int muted = withAlpha(base, 0.7f);
            // In the light case the label is base at 70% alpha, and the accent is the plain base
            // color.
            int label = withAlpha(base, 0.7f);
            int line = withAlpha(base, 0.2f);
            result = new TileColors(fill, stroke, base, muted, label, base, line);
        }
        return result;
    }

    public final void draw(Canvas canvas, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs, boolean hidden, String callSeat, boolean muted, int screenWidth) {
        ScreenConfig screenConfig = this.board;
        if (screenConfig == null) {
            return;
        }
        // This is computed before the hidden check, so the ticker position keeps following wall
        // time even across frames that are skipped.
        double elapsedMs = (System.nanoTime() - this.startNanos) / 1E06;
        if (hidden) {
            return;
        }
        // Board units map to screen pixels by width only. For example, screenWidth 1280 with padX
        // 1920 gives a scale of 0.667.
        float scale = screenWidth / screenConfig.padX;
        canvas.save();
        canvas.scale(scale, scale);
        // canvas.restore runs in finally, so the save/scale is balanced even if a draw step
        // throws.
        try {
            LayoutTarget findSection = screenConfig.findSection("ticker");
            JsonValue tickerData;
            if (findSection != null) {
                tickerData = this.boardState.getData("ticker", serverTimeMs);
            } else {
                tickerData = null;
            }
            // The ticker is drawn when the board defines no slots at all, or when this seat has a
            // "ticker" slot.
            if (findSection != null && tickerData != null && (screenConfig.slots.isEmpty() || screenConfig.findSlot(callSeat, "ticker") != null)) {
                drawTicker(canvas, screenConfig, findSection, tickerData, colors, typefaces, elapsedMs, screenConfig.findSlot(callSeat, "ticker"));
            }
            // The inset passed to the queue and transport cards accounts for the ticker bar only
            // when the ticker actually has items.
            CubicBezier adjustInset = PlayerHelper.insetForBar(screenConfig.meta, findSection != null && tickerData != null && !tickerData.get("items").asList().isEmpty() ? findSection.position : null);
            if (!muted && (screenConfig.slots.isEmpty() || screenConfig.findSlot(callSeat, "queue") != null)) {
                LayoutTarget findSection2 = screenConfig.findSection("queue");
                if (findSection2 != null) {
                    // There are three queue layouts. With a queue slot, the slot is used. On a
                    // portrait board (padY > padX), a full-width bottom bar is drawn. Otherwise, a
                    // floating card is placed by calcPosition.
                    if (screenConfig.findSlot(callSeat, "queue") != null) {
                        drawNowServing(canvas, screenConfig, adjustInset, findSection2, screenConfig.resolveStyle(callSeat, findSection2), this.boardState.getData("queue", serverTimeMs), colors, typefaces, lang, rtl, serverTimeMs, screenConfig.findSlot(callSeat, "queue"));
                    } else if (screenConfig.padY > screenConfig.padX) {
                        // The side bar receives the inset only when a non-empty ticker sits at the
                        // bottom. drawSideQueue then sits just above that ticker.
                        drawSideQueue(canvas, screenConfig, findSection2, this.boardState.getData("queue", serverTimeMs), colors, typefaces, lang, rtl, serverTimeMs, findSection != null && tickerData != null && !tickerData.get("items").asList().isEmpty() && "bottom".equals(findSection.position) ? adjustInset : null);
                    } else {
                        drawNowServing(canvas, screenConfig, adjustInset, findSection2, screenConfig.resolveStyle(callSeat, findSection2), this.boardState.getData("queue", serverTimeMs), colors, typefaces, lang, rtl, serverTimeMs, null);
                    }
                }
            }
            LayoutTarget findSection3 = screenConfig.findSection("transport");
            if (findSection3 != null) {
                JsonValue infoData = this.boardState.getData("transport", serverTimeMs);
                if (infoData != null) {
                    drawTransport(canvas, screenConfig, adjustInset, findSection3, screenConfig.resolveStyle(callSeat, findSection3), infoData, colors, typefaces, lang, rtl, serverTimeMs);
                }
            }
            if (screenConfig.findSection("transit") != null) {
                // Transit data is fetched per widget that has a slot for this seat. Its version
                // key is passed to prepare only when data exists.
                for (String str : (Set<String>) ScreenConfig.ALERT_WIDGETS) {
                    TextStyle findSlot = screenConfig.findSlot(callSeat, str);
                    if (findSlot != null) {
                        JsonValue transitData = this.boardState.getData("transit", serverTimeMs);
                        TickerLayouts helper = this.tickerHelper;
                        PositionInfo position;
                        String key;
                        if (transitData != null && (position = (PositionInfo) ((Map) this.boardState.positions).get("transit")) != null) {
                            key = position.version;
                        } else {
                            key = null;
                        }
                        RouteLists state = helper.prepare(key, transitData);
                        // The widget is skipped when prepare yields nothing and the session
                        // generation is not yet positive. Otherwise it is drawn even with a null
                        // state.
                        if (state == null && this.boardState.generation <= 0L) {
                            continue;
                        }
                        this.tickerHelper.draw(canvas, screenConfig, str, findSlot, state, colors, typefaces, lang, rtl, serverTimeMs);
                    }
                }
            }
            // The pulse is drawn last so that it overlays everything else. It reads lastCallTime,
            // which the queue draw above has just updated.
            if (!muted) {
                drawPulse(canvas, screenConfig, callSeat, colors, typefaces, lang, rtl, serverTimeMs);
            }
        } finally {
            canvas.restore();
        }
    }

    /** Briefly zooms the current call into the middle of the screen after a new number is called. */
    public final void drawPulse(Canvas canvas, ScreenConfig board, String seat, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs) {
        // A lastCallTime of 0 means no new call has been seen, so there is nothing to animate.
        long lastCallTime = this.lastCallTime;
        if (lastCallTime <= 0L) {
            return;
        }
        long elapsed = serverTimeMs - lastCallTime;
        // A negative elapsed time, where server time is behind the stamp, is skipped just like
        // elapsed times past the 5000 ms cycle.
        if (elapsed >= 0L) {
            long cycle = pulseCycleMs;
            if (elapsed < cycle) {
                LayoutTarget section = board.findSection("queue");
                if (section == null) {
                    return;
                }
                TextStyle findSlot = board.findSlot(seat, "queue");
                if (findSlot == null) {
                    return;
                }
                float slotHeight = findSlot.height;
                float slotWidth = findSlot.width;
                // Only wide slots pulse. This is the same width ≥ 1.6 × height test that makes
                // drawNowServing use a tile.
                if (slotWidth < 1.6f * slotHeight) {
                    return;
                }
                JsonValue data = this.boardState.getData("queue", serverTimeMs);
                if (data == null) {
                    return;
                }
                List calls = data.get("calls").asList();
                if (calls.isEmpty()) {
                    return;
                }
                long fade = pulseFadeMs;
                float progress;
                // The pulse ramps in over 500 ms, holds at full strength until cycle − fade, then
                // ramps out. For example, elapsed 250 gives 0.5, and elapsed 4750 gives
                // (5000−4750)/500 = 0.5.
                if (elapsed < fade) {
                    progress = (float) elapsed / fade;
                } else if (elapsed <= cycle - fade) {
                    progress = 1.0f;
                } else {
                    progress = (float) (cycle - elapsed) / fade;
                }
                float inverse = 1.0f - progress;
                // Cubic ease-out. A progress of 0.5 becomes 1 − 0.5³ = 0.875, so the motion is
                // fast at first and slows near the target.
                float eased = 1.0f - inverse * inverse * inverse;
                float boardWidth = board.padX;
                float targetWidth = 0.56f * boardWidth;
                float boardHeight = board.padY;
                float targetHeight = 0.52f * boardHeight;
                Paint fill = this.fillPaint;
                // The whole board is dimmed behind the enlarged tile, up to 60% alpha at full
                // strength.
                fill.setColor(withAlpha(-16051152, 0.6f * eased));
                canvas.drawRect(0.0f, 0.0f, board.padX, board.padY, fill);
                float slotX = findSlot.x;
                // The tile is interpolated from its slot rectangle to a centered rectangle of 56%
                // × 52% of the board. On a 1920-wide board with slotX 100 and eased 0.875, tileX =
                // 100 + (422.4 − 100) × 0.875 ≈ 382.1.
                float tileX = ((boardWidth - targetWidth) / 2.0f - slotX) * eased + slotX;
                float slotY = findSlot.y;
                float tileY = ((boardHeight - targetHeight) / 2.0f - slotY) * eased + slotY;
                float tileWidth = (targetWidth - slotWidth) * eased + slotWidth;
                float tileHeight = (targetHeight - slotHeight) * eased + slotHeight;
                // The tile is drawn in the "compact" variant with isPreview true and no next
                // names. It therefore uses the single-column layout and never shows the call
                // flash.
                drawCallTile(canvas, board, section,
                        new TextStyle(tileX, tileY, tileWidth, tileHeight, 0.0f, 0.0f, null, "compact", findSlot.dark, false, false, null, false, null, 0,
                        30832), calls, CollectionsKt.emptyList(), data, colors, typefaces, lang, rtl, serverTimeMs, true);
                TileColors tileColors = buildColors(colors, findSlot.dark);
                // Two rings repeat every 1400 ms, half a period apart. Each ring grows from 4% to
                // 13% of tile height while its alpha falls to zero. The rings sit near the top
                // trailing corner of the tile.
                float phase = serverTimeMs % 1400L / 1400.0f;
                for (int i = 0; i < 2; i++) {
                    float ringPhase = (i * 0.5f + phase) % 1.0f;
                    Paint stroke = this.strokePaint;
                    stroke.setColor(withAlpha(tileColors.accent, (1.0f - ringPhase) * 0.55f * eased));
                    stroke.setStrokeWidth(3.0f);
                    canvas.drawCircle(rtl ? tileHeight * 0.16f + tileX : tileX + tileWidth - tileHeight * 0.16f, 0.16f * tileHeight + tileY,
                            0.09f * tileHeight * ringPhase + 0.04f * tileHeight, stroke);
                }
            }
        }
    }

    public final void drawNowServing(Canvas canvas, ScreenConfig board, CubicBezier inset, LayoutTarget section, LivePlace mode, JsonValue data, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs, TextStyle calls) {
        if (data == null) {
            return;
        }
        List callList = data.get("calls").asList();
        Iterable nextItems = data.get("next").asList();
        // The "next" entries are converted to strings, and empty ones are dropped, so nextNames
        // holds only names that can be shown.
        ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nextItems, 10));
        for (JsonValue item : (Iterable<JsonValue>) nextItems) {
            arrayList.add(item.asString(""));
        }
        ArrayList nextNames = new ArrayList<>();
        for (Object obj : arrayList) {
            if (((String) obj).length() > 0) {
                nextNames.add(obj);
            }
        }
        boolean wide;
        // A slot counts as wide when its width is at least 1.6 × its height. For example, 320×200
        // is wide and 300×200 is not.
        if (calls != null) {
            float minWidth = calls.height * 1.6f;
            wide = calls.width >= minWidth;
        } else {
            wide = false;
        }
        // Nothing is drawn when there are no calls, no next names and the queue is not explicitly
        // open, where a missing "open" counts as closed. A wide slot is drawn regardless.
        if (callList.isEmpty() && nextNames.isEmpty() && !data.get("open").asBoolean(false) && !wide) {
            return;
        }
        JsonValue first = data.get("calls").item(0);
        String callKey;
        // The key is the call number plus its "at" value. Calling the same number again with a new
        // "at" therefore still counts as a new call.
        if (first.get("n").asString("").length() == 0) {
            callKey = null;
        } else {
            callKey = first.get("n").asString("") + "|" + first.get("at").asString("");
        }
        // A new call is stamped only after the first draw and only for a non-null key that
        // differs. Going from a call to no call just clears the key, so the next call counts as
        // new.
        if (this.hasLastCall && callKey != null && !callKey.equals(lastCallKey)) {
            this.lastCallTime = serverTimeMs;
        }
        lastCallKey = callKey;
        this.hasLastCall = true;
        RectF rect = this.cardRect;
        Paint fill = this.fillPaint;
        TextPaint labelPaint = this.nowServingPaint;
        Paint numberPaint = this.displayPaint;
        TextPaint textPaint = this.bodyPaint;
        // The compact card is used only when there is no slot.
        if (mode.compact && calls == null) {
            JsonValue current = (JsonValue) CollectionsKt.firstOrNull(callList);
            setTextStyle(labelPaint, typefaces, "body", 600, rtl, 17.0f, colors.color("ink_muted", 1.0f));
            setTextStyle(numberPaint, typefaces, "display", 700, false, 52.0f, colors.color("ink", 1.0f));
            setTextStyle(textPaint, typefaces, "body", 600, rtl, 22.0f, colors.color("ink", 1.0f));
            Float y = mode.y;
            Float x = mode.x;
            float width;
            // Without explicit coordinates, the card width is fixed at 360. Otherwise it fits the
            // content within 220..360. For example, a label of 150 versus a counter of 80 plus a
            // number of 100+18 gives max(150, 198) + 44 = 242. With a fade side this grows to
            // min(363, 440) = 363.
            if (!(x != null && y != null)) {
                width = 360.0f;
            } else {
                float padding = 2 * 22.0f;
                String label = board.localized(lang, "now_serving").toUpperCase(Locale.ROOT);
                float labelWidth = labelPaint.measureText(label);
                String number;
                if (current == null || (number = current.get("n").asString("")) == null) {
                    number = "\u2014";
                }
                float numberWidth = numberPaint.measureText(number) + 18.0f;
                String counter;
                if (current == null || (counter = current.get("counter").asString("")) == null) {
                    counter = "";
                }
                float fitted = RangesKt.coerceIn(Math.max(labelWidth, textPaint.measureText(counter) + numberWidth) + padding, 220.0f, 360.0f);
                width = x != null && y != null && mode.resolveFade(rtl) != null ? Math.min(fitted * 1.5f, 440.0f) : fitted;
            }
            Pair calcPosition = calcPosition(mode, inset, width, 122.0f, rtl);
            float floatValue = ((Number) calcPosition.component1()).floatValue();
            float floatValue2 = ((Number) calcPosition.component2()).floatValue();
            // Flag 64 forces fade to 0 but keeps the side gradient from resolveFade.
            drawCard(this, canvas, colors, floatValue, floatValue2, width, 122.0f, 0.0f, mode.resolveFade(rtl), 64);
            int ink = colors.color("ink", 1.0f);
            int inkMuted = colors.color("ink_muted", 1.0f);
            int accent = colors.color("accent", 1.0f);
            float innerWidth = width - 2 * 22.0f;
            float labelY = floatValue2 + 22.0f + 16.0f;
            setTextStyle(labelPaint, typefaces, "body", 600, rtl, 17.0f, inkMuted);
            String upperCase = board.localized(lang, "now_serving").toUpperCase(Locale.ROOT);
            float textX = floatValue + 22.0f;
            drawEllipsizedText(canvas, labelPaint, upperCase, textX, labelY, innerWidth, rtl);
            long lastCallTime = this.lastCallTime;
            long sinceCall = serverTimeMs - lastCallTime;
            // The flash lasts from 0 to 2400 ms after the stamp. Its alpha falls linearly from
            // 0.28. For example, 1200 ms gives 0.5 × 0.28 = 0.14.
            boolean flashing = current != null && lastCallTime > 0L && 0L <= sinceCall && sinceCall < 2401L;
            if (flashing) {
                fill.setColor(colors.color("accent", (1.0f - sinceCall / 2400.0f) * 0.28f));
                rect.set(floatValue + 8.0f, labelY + 8.0f, floatValue + width - 8.0f, labelY + 72.0f);
                canvas.drawRoundRect(rect, 14.0f, 14.0f, fill);
            }
            float numberY = labelY + 62.0f;
            if (current != null) {
                setTextStyle(numberPaint, typefaces, "display", 700, false, 52.0f, flashing ? accent : ink);
                String number = current.get("n").asString("");
                float measureText = numberPaint.measureText(number);
                // The number is drawn without RTL shaping but is placed at the right edge in RTL.
                canvas.drawText(number, rtl ? floatValue + width - 22.0f - measureText : textX, numberY, numberPaint);
                String counter = current.get("counter").asString("");
                if (counter.length() > 0) {
                    setTextStyle(textPaint, typefaces, "body", 600, rtl, 22.0f, ink);
                    // In left-to-right, the counter follows the number after an 18-unit gap. In
                    // RTL, the span starts at textX and is shortened by the number's width, so the
                    // right-aligned counter sits to the left of the number.
                    drawEllipsizedText(canvas, textPaint, counter, !rtl ? textX + measureText + 18.0f : textX, numberY - 6.0f, innerWidth - measureText - 18.0f, rtl);
                }
            } else {
                setTextStyle(textPaint, typefaces, "body", 500, rtl, 24.0f, inkMuted);
                drawEllipsizedText(canvas, textPaint, "\u2014", textX, numberY - 8.0f, innerWidth, rtl);
            }
            return;
        }
        if (calls != null && wide) {
            drawCallTile(canvas, board, section, calls, callList, nextNames, data, colors, typefaces, lang, rtl, serverTimeMs, false);
            return;
        }
        // The second and third calls are shown in one row beneath the current number.
        Collection upcoming = CollectionsKt.take(CollectionsKt.drop(callList, 1), 2);
        float baseHeight = 146.0f + (!upcoming.isEmpty() ? 34.0f : 0.0f) + 18.0f;
        boolean hasNext = !nextNames.isEmpty();
        JsonValue options = section.target;
        float nextHeight;
        if (hasNext && options.get("next").asBoolean(true)) {
            nextHeight = 36.0f;
        } else {
            nextHeight = 0.0f;
        }
        // Card height grows with the optional rows. For example, with no upcoming calls but with
        // next names: 146 + 0 + 18 + 36 + 34 + 28 = 262.
        float cardHeight = baseHeight + nextHeight + 34.0f + 28.0f;
        Pair calcPosition;
        if (calls != null) {
            // A slot that is not wide still receives the full 440-wide card. The card is centered
            // on the slot, rotated about its center and scaled uniformly to fit. For example, a
            // 300×200 slot with cardHeight 262 gives min(0.682, 0.763) = 0.682.
            canvas.save();
            float slotWidth = calls.width;
            float centerX = slotWidth / 2.0f + calls.x;
            float slotHeight = calls.height;
            canvas.translate(centerX, slotHeight / 2.0f + calls.y);
            float rotation = calls.rotation;
            if (rotation != 0.0f) {
                canvas.rotate(rotation);
            }
            float min = Math.min(slotWidth / 440.0f, slotHeight / cardHeight);
            canvas.scale(min, min);
            Float originX = -220.0f;
            Float originY = -cardHeight / 2.0f;
            // The origin is set so that the card's center lands on the translated slot center.
            calcPosition = new Pair(originX, originY);
        } else {
            calcPosition = calcPosition(mode, inset, 440.0f, cardHeight, rtl);
        }
        float floatValue = ((Number) calcPosition.component1()).floatValue();
        float floatValue2 = ((Number) calcPosition.component2()).floatValue();
        drawCard(this, canvas, colors, floatValue, floatValue2, 440.0f, cardHeight, 0.0f, mode.resolveFade(rtl), 64);
        int ink = colors.color("ink", 1.0f);
        int inkMuted = colors.color("ink_muted", 1.0f);
        int accent = colors.color("accent", 1.0f);
        float innerWidth = 440.0f - 2 * 28.0f;
        float labelY = floatValue2 + 28.0f + 20.0f;
        setTextStyle(labelPaint, typefaces, "body", 600, rtl, 19.0f, inkMuted);
        String upperCase = board.localized(lang, "now_serving").toUpperCase(Locale.ROOT);
        float textX = floatValue + 28.0f;
        drawEllipsizedText(canvas, labelPaint, upperCase, textX, labelY, innerWidth, rtl);
        JsonValue current = (JsonValue) CollectionsKt.firstOrNull(callList);
        long lastCallTime = this.lastCallTime;
        long sinceCall = serverTimeMs - lastCallTime;
        if (current != null && lastCallTime > 0L && 0L <= sinceCall && sinceCall < 2401L) {
            fill.setColor(colors.color("accent", (1.0f - sinceCall / 2400.0f) * 0.28f));
            rect.set(floatValue + 10.0f, labelY + 12.0f, floatValue + 440.0f - 10.0f, labelY + 100.0f);
            canvas.drawRoundRect(rect, 16.0f, 16.0f, fill);
        }
        float numberY = labelY + 84.0f;
        if (current != null) {
            // The same flash window is checked here. current is already known to be non-null in
            // this branch.
            setTextStyle(numberPaint, typefaces, "display", 700, false, 72.0f, this.lastCallTime > 0L && 0L <= sinceCall && sinceCall < 2401L ? accent : ink);
            String number = current.get("n").asString("");
            float measureText = numberPaint.measureText(number);
            canvas.drawText(number, rtl ? floatValue + 440.0f - 28.0f - measureText : textX, numberY, numberPaint);
            String counter = current.get("counter").asString("");
            if (counter.length() > 0) {
                setTextStyle(textPaint, typefaces, "body", 600, rtl, 24.0f, ink);
                drawEllipsizedText(canvas, textPaint, counter, rtl ? textX : textX + measureText + 22.0f, numberY - 8.0f, innerWidth - measureText - 22.0f, rtl);
            }
        } else {
            setTextStyle(textPaint, typefaces, "body", 500, rtl, 26.0f, inkMuted);
            drawEllipsizedText(canvas, textPaint, "\u2014", textX, numberY - 10.0f, innerWidth, rtl);
        }
        float rowY = numberY + 8.0f;
        if (!upcoming.isEmpty()) {
            rowY += 30.0f;
            setTextStyle(textPaint, typefaces, "body", 500, rtl, 21.0f, inkMuted);
            // The upcoming calls are joined by three spaces with no item limit, each formatted by
            // FormatFunction.
            drawEllipsizedText(canvas, textPaint, CollectionsKt.joinToString(upcoming, "   ", "", "", -1, "...", FormatFunction.FORMAT_NAME_COUNTER), textX, rowY, innerWidth, rtl);
        }
        float lineY = rowY + 16.0f;
        Paint stroke = this.strokePaint;
        stroke.setColor(colors.color("line", 1.0f));
        stroke.setStrokeWidth(1.5f);
        canvas.drawLine(textX, lineY, floatValue + 440.0f - 28.0f, lineY, stroke);
        if (!nextNames.isEmpty() && options.get("next").asBoolean(true)) {
            lineY += 34.0f;
            setTextStyle(textPaint, typefaces, "body", 600, rtl, 22.0f, ink);
            drawEllipsizedText(canvas, textPaint, board.localized(lang, "next") + "  " + CollectionsKt.joinToString(nextNames, "  ", "", "", -1, "...", null), textX, lineY, innerWidth, rtl);
        }
        float statusY = lineY + 34.0f;
        setTextStyle(textPaint, typefaces, "body", 500, rtl, 21.0f, inkMuted);
        int waiting = (int) data.get("waiting").asDouble(0);
        int waitMin = (int) data.get("wait_min").asDouble(0);
        // "closed" is shown only when "open" is explicitly false and there are no calls. Otherwise
        // the waiting count is shown, followed by the wait minutes only when they are above 0. {n}
        // is replaced in the localized template.
        drawEllipsizedText(canvas, textPaint,
                !data.get("open").asBoolean(true) && callList.isEmpty() ? board.localized(lang, "closed")
                : board.localized(lang, "waiting").replace("{n}", String.valueOf(waiting))
                + (waitMin > 0 ? "  \u00b7  ".concat(board.localized(lang, "wait_min").replace("{n}", String.valueOf(waitMin))) : ""), textX, statusY,
                innerWidth, rtl);
        // This restore pairs with the slot save above. The compact branch returned earlier without
        // saving.
        if (calls != null) {
            canvas.restore();
        }
    }

    public final void drawSideQueue(Canvas canvas, ScreenConfig board, LayoutTarget section, JsonValue data, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs, CubicBezier inset) {
        // Draws the queue as a full-width bar across the bottom of the board's meta box. The left
        // 46% shows the current call and the rest shows upcoming calls, next names and the status.
        // The rules for detecting a new call match drawNowServing and share the same fields.
        if (data == null) {
            return;
        }
        List callList = data.get("calls").asList();
        Iterable nextItems = data.get("next").asList();
        ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nextItems, 10));
        for (JsonValue item : (Iterable<JsonValue>) nextItems) {
            arrayList.add(item.asString(""));
        }
        ArrayList nextNames = new ArrayList<>();
        for (Object obj : arrayList) {
            if (((String) obj).length() > 0) {
                nextNames.add(obj);
            }
        }
        // Unlike drawNowServing, there is no wide-slot exception, so empty and not-open data
        // always skips the bar.
        if (callList.isEmpty() && nextNames.isEmpty() && !data.get("open").asBoolean(false)) {
            return;
        }
        JsonValue first = data.get("calls").item(0);
        String callKey;
        if (first.get("n").asString("").length() == 0) {
            callKey = null;
        } else {
            callKey = first.get("n").asString("") + "|" + first.get("at").asString("");
        }
        if (hasLastCall && callKey != null && !callKey.equals(lastCallKey)) {
            this.lastCallTime = serverTimeMs;
        }
        lastCallKey = callKey;
        hasLastCall = true;
        CubicBezier cubicBezier = board.meta;
        // When a bottom ticker is present, the bar is shorter, at 128 instead of 172, and sits 12
        // units above the ticker box rather than at the meta box bottom.
        float height = inset != null ? 128.0f : 172.0f;
        float left = cubicBezier.p1x;
        float top;
        if (inset != null) {
            top = inset.p1y + inset.p2y - 12.0f - height;
        } else {
            top = cubicBezier.p1y + cubicBezier.p2y - height;
        }
        float width = cubicBezier.p2x;
        // Flag 192 means no fade and no side gradient.
        drawCard(this, canvas, colors, left, top, width, height, 0.0f, null, 192);
        int ink = colors.color("ink", 1.0f);
        int inkMuted = colors.color("ink_muted", 1.0f);
        int accent = colors.color("accent", 1.0f);
        JsonValue current = (JsonValue) CollectionsKt.firstOrNull(callList);
        long lastCallTime = this.lastCallTime;
        long sinceCall = serverTimeMs - lastCallTime;
        boolean flashing = current != null && lastCallTime > 0L && 0L <= sinceCall && sinceCall < 2401L;
        // For example, a 1920-wide bar gives 883.2 units for the serving half. The label area
        // excludes the 28-unit left padding.
        float servingWidth = width * 0.46f;
        TextPaint labelPaint = this.nowServingPaint;
        setTextStyle(labelPaint, typefaces, "body", 600, rtl, 19.0f, inkMuted);
        String upperCase = board.localized(lang, "now_serving").toUpperCase(Locale.ROOT);
        float textX = left + 28.0f;
        float textTop = top + 28.0f;
        float labelWidth = servingWidth - 28.0f;
        drawEllipsizedText(canvas, labelPaint, upperCase, textX, textTop + 16.0f, labelWidth, rtl);
        if (flashing) {
            Paint fill = this.fillPaint;
            fill.setColor(colors.color("accent", (1.0f - sinceCall / 2400.0f) * 0.28f));
            RectF rect = this.cardRect;
            rect.set(left + 10.0f, top + 50.0f, left + servingWidth, top + height - 14.0f);
            canvas.drawRoundRect(rect, 16.0f, 16.0f, fill);
        }
        TextPaint textPaint = this.bodyPaint;
        if (current != null) {
            Paint numberPaint = this.displayPaint;
            setTextStyle(numberPaint, typefaces, "display", 700, false, inset != null ? 64.0f : 84.0f, flashing ? accent : ink);
            String number = current.get("n").asString("");
            float measureText = numberPaint.measureText(number);
            float bottom = top + height;
            // The number baseline is 40 above the bar bottom, and its size is 64 or 84 depending
            // on bar height.
            canvas.drawText(number, rtl ? left + servingWidth - 28.0f - measureText : textX, bottom - 40.0f, numberPaint);
            String counter = current.get("counter").asString("");
            if (counter.length() > 0) {
                setTextStyle(textPaint, typefaces, "body", 600, rtl, 24.0f, ink);
                // The counter span removes both paddings, the number width and the 20-unit gap, so
                // it stays inside the serving half.
                drawEllipsizedText(canvas, textPaint, counter, !rtl ? textX + measureText + 20.0f : textX, bottom - 46.0f, servingWidth - 2 * 28.0f - measureText - 20.0f,
                        rtl);
            }
        } else {
            setTextStyle(textPaint, typefaces, "body", 500, rtl, 26.0f, inkMuted);
            drawEllipsizedText(canvas, textPaint, "\u2014", textX, top + height - 50.0f, labelWidth, rtl);
        }
        float sideX = left + servingWidth + 12.0f;
        // The side column starts 12 past the split, with a divider at the split, and ends 28
        // before the bar's right edge.
        float sideWidth = width - servingWidth - 12.0f - 28.0f;
        Paint stroke = this.strokePaint;
        stroke.setColor(colors.color("line", 1.0f));
        stroke.setStrokeWidth(1.5f);
        float dividerX = sideX - 12.0f;
        canvas.drawLine(dividerX, top + 22.0f, dividerX, top + height - 22.0f, stroke);
        Collection upcoming = CollectionsKt.take(CollectionsKt.drop(callList, 1), 2);
        // Rows advance by 38 only when drawn, so the status line moves up when the upcoming or
        // next rows are absent.
        float rowY = textTop + 14.0f;
        if (!upcoming.isEmpty()) {
            setTextStyle(textPaint, typefaces, "body", 500, rtl, 22.0f, inkMuted);
            drawEllipsizedText(canvas, textPaint, CollectionsKt.joinToString(upcoming, "   ", "", "", -1, "...", FormatFunction.FORMAT_NAME_COUNTER_B), sideX, rowY, sideWidth, rtl);
            rowY += 38.0f;
        }
        if (!nextNames.isEmpty() && section.target.get("next").asBoolean(true)) {
            setTextStyle(textPaint, typefaces, "body", 600, rtl, 24.0f, ink);
            drawEllipsizedText(canvas, textPaint, board.localized(lang, "next") + "  " + CollectionsKt.joinToString(nextNames, "  ", "", "", -1, "...", null), sideX, rowY, sideWidth, rtl);
            rowY += 38.0f;
        }
        setTextStyle(textPaint, typefaces, "body", 500, rtl, 22.0f, inkMuted);
        int waiting = (int) data.get("waiting").asDouble(0);
        int waitMin = (int) data.get("wait_min").asDouble(0);
        drawEllipsizedText(canvas, textPaint,
                !data.get("open").asBoolean(true) && callList.isEmpty() ? board.localized(lang, "closed")
                : board.localized(lang, "waiting").replace("{n}", String.valueOf(waiting))
                + (waitMin > 0 ? "  \u00b7  ".concat(board.localized(lang, "wait_min").replace("{n}", String.valueOf(waitMin))) : ""), sideX, rowY,
                sideWidth, rtl);
    }

    public final void drawCallTile(Canvas canvas, ScreenConfig board, LayoutTarget section, TextStyle place, List calls, List nextNames, JsonValue data, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs, boolean isPreview) {
        // The save pairs with a restore on both exit paths. The rotation pivots on the tile's
        // center.
        canvas.save();
        float rotation = place.rotation;
        if (rotation != 0.0f) {
            canvas.rotate(rotation, place.width / 2.0f + place.x, place.height / 2.0f + place.y);
        }
        TileColors tileColors = buildColors(colors, place.dark);
        Paint fill = this.fillPaint;
        Paint stroke = this.strokePaint;
        RectF rect = this.cardRect;
        float x = place.x;
        float y = place.y;
        float width = place.width;
        float height = place.height;
        Integer fillColor = tileColors.fill;
        // A null fill from buildColors means the plain palette card is used. Otherwise the tile's
        // own fill and 2-unit inner stroke are drawn, with the same geometry as drawCard.
        if (fillColor == null) {
            drawCard(this, canvas, colors, x, y, width, height, 0.0f, null, 192);
        } else {
            fill.setColor(fillColor.intValue());
            rect.set(x, y, x + width, y + height);
            canvas.drawRoundRect(rect, 22.0f, 22.0f, fill);
            stroke.setColor(tileColors.stroke);
            stroke.setStrokeWidth(2.0f);
            rect.inset(1.0f, 1.0f);
            canvas.drawRoundRect(rect, 21.0f, 21.0f, stroke);
        }
        // Padding is 11% of height, clamped to 14..44. For example, a 200-high tile gets 22 and a
        // 500-high tile gets 44.
        float padding = RangesKt.coerceIn(0.11f * height, 14.0f, 44.0f);
        JsonValue current = (JsonValue) CollectionsKt.firstOrNull(calls);
        long lastCallTime = this.lastCallTime;
        long sinceCall = serverTimeMs - lastCallTime;
        // Preview tiles, such as those from drawPulse, never flash even inside the 2400 ms window.
        boolean flashing = !isPreview && current != null && lastCallTime > 0L && 0L <= sinceCall && sinceCall < 2401L;
        float flashAlpha;
        if (flashing) {
            flashAlpha = (1.0f - sinceCall / 2400.0f) * 0.28f;
        } else {
            flashAlpha = 0.0f;
        }
        float labelSize = RangesKt.coerceAtLeast(0.095f * height, 14.0f);
        List status;
        // "closed" replaces the status only when "open" is explicitly false and there are no
        // calls. Otherwise the waiting and wait-minute parts are each included only if the slot
        // enables them and, for minutes, the value is above 0.
        if (!data.get("open").asBoolean(true) && calls.isEmpty()) {
            status = CollectionsKt.listOf(board.localized(lang, "closed"));
        } else {
            String waitMinText = null;
            String waitingText;
            if (place.showWaiting) {
                waitingText = board.localized(lang, "waiting").replace("{n}", String.valueOf((int) data.get("waiting").asDouble(0)));
            } else {
                waitingText = null;
            }
            if (place.showWaitMin) {
                JsonValue waitMin = data.get("wait_min");
                if ((int) waitMin.asDouble(0) > 0) {
                    waitMinText = board.localized(lang, "wait_min").replace("{n}", String.valueOf((int) data.get("wait_min").asDouble(0)));
                }
            }
            String[] parts = {waitingText, waitMinText};
            ArrayList present = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                String part = parts[i];
                if (part != null) {
                    present.add(part);
                }
            }
            status = present;
        }
        String statusText = CollectionsKt.joinToString(status, "  \u00b7  ", "", "", -1, "...", null);
        boolean compact = "compact".equals(place.variant);
        // The compact variant never uses the second column. Without next names or a second call,
        // the tile also stays single-column.
        boolean showNext = !compact && !nextNames.isEmpty() && section.target.get("next").asBoolean(true);
        List upcoming = compact ? CollectionsKt.emptyList() : CollectionsKt.take(CollectionsKt.drop(calls, 1), 1);
        Paint numberPaint = this.displayPaint;
        TextPaint textPaint = this.bodyPaint;
        int ink = tileColors.ink;
        int accent = tileColors.accent;
        if (!showNext && upcoming.isEmpty()) {
            // Single column: everything centered in the tile
            float centerX = width / 2.0f + x;
            float innerWidth = width - padding * 2.0f;
            if (flashAlpha > 0.0f) {
                fill.setColor(withAlpha(accent, flashAlpha));
                rect.set(x + 8.0f, y + 8.0f, x + width - 8.0f, y + height - 8.0f);
                canvas.drawRoundRect(rect, 16.0f, 16.0f, fill);
            }
            String upperCase = board.localized(lang, "now_serving").toUpperCase(Locale.ROOT);
            float contentTop = y + padding;
            drawFittedText(canvas, typefaces, upperCase, centerX, labelSize * 0.85f + contentTop, innerWidth, rtl, labelSize, tileColors.label, true);
            // The number area starts 1.3 label heights below the top padding and ends above the
            // status line when there is one.
            float numberTop = labelSize * 1.3f + contentTop;
            float contentBottom = y + height - padding;
            if (statusText.length() > 0) {
                setTextStyle(textPaint, typefaces, "body", 500, rtl, labelSize, tileColors.muted);
                drawCenteredText(canvas, textPaint, statusText, centerX, contentBottom - height * 0.02f, innerWidth);
                contentBottom -= 1.4f * labelSize;
            }
            float available = contentBottom - numberTop;
            if (current == null) {
                drawDot(canvas, centerX, numberTop + available / 2.0f, height, tileColors);
            } else {
                String number = current.get("n").asString("");
                String counter = current.get("counter").asString("");
                float counterSize = height * 0.125f;
                float numberSpace = available - (counter.length() > 0 ? counterSize * 1.3f : 0.0f);
                // The number size is the smaller of 54% of height and the free space divided by
                // 0.8. For example, height 300 with status and counter leaves 157.05 − 48.75 =
                // 108.3, giving min(162, 135.4) = 135.4.
                float numberSize = Math.min(0.54f * height, numberSpace / 0.8f);
                setTextStyle(numberPaint, typefaces, "display", 700, false, numberSize, flashAlpha > 0.0f ? accent : ink);
                float measureText = numberPaint.measureText(number);
                // Too-wide numbers are scaled down proportionally, so the measured width then
                // equals innerWidth.
                if (measureText > innerWidth) {
                    numberSize *= innerWidth / measureText;
                    setTextStyle(numberPaint, typefaces, "display", 700, false, numberSize, !(flashAlpha > 0.0f) ? ink : accent);
                }
                float capHeight = numberSize * 0.72f;
                // The cap height is estimated as 0.72 of the size, and the baseline centers that
                // height within numberSpace.
                float baseline = (numberSpace - capHeight) / 2.0f + numberTop + capHeight;
                canvas.drawText(number, centerX - numberPaint.measureText(number) / 2.0f, baseline, numberPaint);
                if (counter.length() > 0) {
                    setTextStyle(textPaint, typefaces, "body", 600, rtl, counterSize, tileColors.ink);
                    drawCenteredText(canvas, textPaint, counter, centerX, counterSize * 1.2f + baseline, innerWidth);
                }
            }
            canvas.restore();
            return;
        }
        // Two columns: current call on one side, next and upcoming on the other
        float servingWidth = width * 0.56f;
        // Each column keeps 1.5 × padding of slack. In RTL the serving column moves to the right
        // side and the side column to the left.
        float gap = padding * 1.5f;
        float servingInner = servingWidth - gap;
        float sideWidth = width * 0.44f;
        float sideInner = sideWidth - gap;
        float servingX = rtl ? x + width - padding - servingInner : x + padding;
        float sideX;
        if (rtl) {
            sideX = x + padding;
        } else {
            sideX = 0.5f * padding + (x + servingWidth);
        }
        if (flashing) {
            fill.setColor(withAlpha(accent, flashAlpha));
            if (rtl) {
                // The flash covers the serving column only, mirrored in RTL.
                rect.set(x + sideWidth, y + 8.0f, x + width - 8.0f, y + height - 8.0f);
            } else {
                rect.set(x + 8.0f, y + 8.0f, x + servingWidth, y + height - 8.0f);
            }
            canvas.drawRoundRect(rect, 16.0f, 16.0f, fill);
        }
        String servingLabel = board.localized(lang, "now_serving");
        Locale locale = Locale.ROOT;
        String upperCase = servingLabel.toUpperCase(locale);
        float contentTop = y + padding;
        float labelY = labelSize * 0.85f + contentTop;
        drawFittedText(canvas, typefaces, upperCase, servingX, labelY, servingInner, rtl, labelSize, tileColors.label, false);
        if (current != null) {
            String number = current.get("n").asString("");
            String counter = current.get("counter").asString("");
            // The number starts at 46% of height and shrinks to fit the column width.
            float numberSize = height * 0.46f;
            setTextStyle(numberPaint, typefaces, "display", 700, false, numberSize, flashing ? accent : ink);
            float measureText = numberPaint.measureText(number);
            if (measureText > servingInner) {
                numberSize *= servingInner / measureText;
                setTextStyle(numberPaint, typefaces, "display", 700, false, numberSize, flashing ? accent : ink);
            }
            float fittedWidth = numberPaint.measureText(number);
            float labelHeight = 1.25f * labelSize;
            canvas.drawText(number, rtl ? servingX + servingInner - fittedWidth : servingX,
                    numberSize * 0.36f + ((height - 2 * padding - labelHeight - (counter.length() > 0 ? height * 0.17f : 0.0f)) / 2.0f + (contentTop + labelHeight)), numberPaint);
            if (counter.length() > 0) {
                setTextStyle(textPaint, typefaces, "body", 600, rtl, height * 0.125f, tileColors.ink);
                drawEllipsizedText(canvas, textPaint, counter, servingX, y + height - padding - height * 0.02f, servingInner, rtl);
            }
        } else {
            float dotWidth = height * 0.2f;
            float labelHeight = 1.25f * labelSize;
            // With no current call, a placeholder bar replaces the number, placed at the column's
            // leading side.
            drawDot(canvas, rtl ? servingX + servingInner - dotWidth / 2.0f : dotWidth / 2.0f + servingX, (height - 2 * padding - labelHeight) / 2.0f + (contentTop + labelHeight), height, tileColors);
        }
        stroke.setColor(tileColors.line);
        stroke.setStrokeWidth(1.5f);
        float dividerX;
        if (rtl) {
            dividerX = x + sideWidth;
        } else {
            dividerX = x + servingWidth;
        }
        float contentBottom = y + height - padding;
        canvas.drawLine(dividerX, contentTop, dividerX, contentBottom, stroke);
        if (showNext) {
            String nextLabel = board.localized(lang, "next").toUpperCase(locale);
            drawFittedText(canvas, typefaces, nextLabel, sideX, labelY, sideInner, rtl, labelSize, tileColors.label, false);
            // The names row sits 20% of height below the label, in display type at 15% of height.
            labelY = height * 0.2f + labelY;
            setTextStyle(textPaint, typefaces, "display", 700, false, height * 0.15f, tileColors.ink);
            List shown;
            // Drop names from the end until the joined list fits
            for (shown = nextNames; shown.size() > 1 && textPaint.measureText(CollectionsKt.joinToString(shown, "   ", "", "", -1, "...", null)) > sideInner; shown = CollectionsKt.dropLast(shown, 1)) {}
            drawEllipsizedText(canvas, textPaint, CollectionsKt.joinToString(shown, "   ", "", "", -1, "...", null), sideX, labelY, sideInner, rtl);
        }
        if (!upcoming.isEmpty()) {
            // The upcoming call sits below the label when there are no names, or further down when
            // the names row is present.
            float upcomingY = (!showNext ? 0.1f : 0.17f) * height + labelY;
            setTextStyle(textPaint, typefaces, "body", 500, rtl, labelSize, tileColors.muted);
            drawEllipsizedText(canvas, textPaint, CollectionsKt.joinToString(upcoming, "   ", "", "", -1, "...", FormatFunction.FORMAT_NAME_COUNTER_C), sideX, upcomingY, sideInner, rtl);
        }
        if (!status.isEmpty()) {
            setTextStyle(textPaint, typefaces, "body", 500, rtl, labelSize, tileColors.muted);
            float statusY = contentBottom - height * 0.02f;
            // A two-part status that is too wide for the column is split over two lines, with the
            // first part one line above.
            if (status.size() >= 2 && !(textPaint.measureText(statusText) <= sideInner)) {
                drawEllipsizedText(canvas, textPaint, (String) status.get(0), sideX, statusY - labelSize * 1.3f, sideInner, rtl);
                drawEllipsizedText(canvas, textPaint, (String) status.get(1), sideX, statusY, sideInner, rtl);
            } else {
                drawEllipsizedText(canvas, textPaint, statusText, sideX, statusY, sideInner, rtl);
            }
        }
        canvas.restore();
    }

    public final void drawTicker(Canvas canvas, ScreenConfig board, LayoutTarget section, JsonValue calls, ColorPalette colors, TypefaceFactory typefaces, double count, TextStyle place) {
        // Nothing is drawn, and the cache is left as is, when the ticker has no items.
        List items = calls.get("items").asList();
        if (items.isEmpty()) {
            return;
        }
        CubicBezier cubicBezier;
        if (place != null) {
            // A slot supplies the ticker box directly. Otherwise a 64-high bar spans the meta box,
            // either 18 below its top or ending 20 below its bottom.
            cubicBezier = new CubicBezier(place.x, place.y, place.width, place.height);
        } else {
            String position = section.position;
            CubicBezier meta = board.meta;
            boolean top = position.equals("top");
            float width = meta.p2x;
            float boxY = meta.p1y;
            float boxX = meta.p1x;
            if (top) {
                cubicBezier = new CubicBezier(boxX, boxY + 18.0f, width, 64.0f);
            } else {
                cubicBezier = new CubicBezier(boxX, boxY + meta.p2y + 20.0f - 64.0f, width, 64.0f);
            }
        }
        float fontSize;
        if (place == null || !((fontSize = place.fontSize) > 0.0f)) {
            fontSize = 26.0f;
        }
        PositionInfo position2 = (PositionInfo) ((Map) this.boardState.positions).get("ticker");
        String key;
        // The layout cache is keyed on the ticker's version string, not on the item text. A
        // missing version becomes "".
        if (position2 == null || (key = position2.version) == null) {
            key = "";
        }
        Integer placeColor;
        int color;
        if (place != null && (placeColor = place.color) != null) {
            color = placeColor;
        } else {
            color = colors.color("ink", 1.0f);
        }
        // Layouts are rebuilt only when the version, color or font size changes. Otherwise the
        // cached layouts and offsets are reused every frame.
        if (!key.equals(this.tickerText) || color != this.tickerColor || fontSize != this.tickerFontSize) {
            this.tickerText = key;
            this.tickerColor = color;
            this.tickerFontSize = fontSize;
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(color);
            ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                arrayList.add(((JsonValue) iterator.next()).get("t").asString(""));
            }
            ArrayList arrayList2 = new ArrayList<>();
            for (Object obj : arrayList) {
                if (!StringsKt.isBlank((String) obj)) {
                    arrayList2.add(obj);
                }
            }
            ArrayList arrayList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
            for (String str2 : (ArrayList<String>) arrayList2) {
                // The typeface is chosen per item according to whether that item contains RTL
                // text.
                textPaint.setTypeface(TypefaceFactory.getTypefaceDefault(typefaces, "body", 500, PlayerUtil.Companion.containsRtlText(str2), fontSize, false, 112));
                float desiredWidth = Layout.getDesiredWidth(str2, textPaint);
                // Width is capped at 6000, and 2 is added so the measured text fits without
                // wrapping. The single-line layout ellipsizes anything longer.
                if (desiredWidth > 6000.0f) {
                    desiredWidth = 6000.0f;
                }
                int layoutWidth = (int) desiredWidth + 2;
                arrayList3.add(StaticLayout.Builder.obtain(str2, 0, str2.length(), new TextPaint(textPaint), layoutWidth).setMaxLines(1)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build());
            }
            this.tickerLayouts = arrayList3;
            this.tickerOffsets = new float[arrayList3.size()];
            Iterator layoutIterator = this.tickerLayouts.iterator();
            int index = 0;
            float offset = 0.0f;
            while (layoutIterator.hasNext()) {
                Layout layout = (StaticLayout) layoutIterator.next();
                this.tickerOffsets[index] = offset;
                // Offsets accumulate the widths plus the spacer. For example, widths 300 and 500
                // give offsets 0 and 372, and a total of 944.
                offset += layout.getWidth() + this.tickerSpacer;
                index++;
            }
            this.tickerTotalWidth = offset;
            ArrayList arrayList4 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
            Iterator iterator2 = items.iterator();
            while (iterator2.hasNext()) {
                arrayList4.add(((JsonValue) iterator2.next()).get("t").asString(""));
            }
            ArrayList arrayList5 = new ArrayList<>();
            for (Object obj : arrayList4) {
                if (!StringsKt.isBlank((String) obj)) {
                    arrayList5.add(obj);
                }
            }
            // Scroll right-to-left when most items start with an RTL letter
            boolean rtl;
            // Character.getDirectionality returns 1 or 2 for the right-to-left and Arabic classes.
            // A strict majority is required, so 2 of 4 items stays left-to-right.
            if (!arrayList5.isEmpty()) {
                int rtlCount;
                if (arrayList5.isEmpty()) {
                    rtlCount = 0;
                } else {
                    rtlCount = 0;
                    for (String text : (ArrayList<String>) arrayList5) {
                        Character firstLetter = null;
                        for (int i = 0; i < text.length(); i++) {
                            char charAt = text.charAt(i);
                            if (Character.isLetter(charAt)) {
                                firstLetter = charAt;
                                break;
                            }
                        }
                        if (firstLetter != null) {
                            byte directionality = Character.getDirectionality(firstLetter.charValue());
                            if (directionality == 1 || directionality == 2) {
                                rtlCount++;
                            }
                        }
                    }
                }
                rtl = rtlCount * 2 > arrayList5.size();
            } else {
                rtl = false;
            }
            this.tickerRtl = rtl;
        }
        if (!this.tickerLayouts.isEmpty() && !(this.tickerTotalWidth <= 0.0f)) {
            canvas.save();
            if (place != null) {
                float rotation = place.rotation;
                if (rotation != 0.0f) {
                    canvas.rotate(rotation, cubicBezier.p2x / 2.0f + cubicBezier.p1x, cubicBezier.p2y / 2.0f + cubicBezier.p1y);
                }
            }
            if (place == null) {
                // Only the bar form draws its own card, at half opacity and with no side gradient.
                // A slot ticker draws on whatever is behind it.
                drawCard(this, canvas, colors, cubicBezier.p1x, cubicBezier.p1y, cubicBezier.p2x, cubicBezier.p2y, this.tickerCenterFactor, null, 128);
            }
            // The section's speed overrides the data's speed, which defaults to "normal". The
            // speeds are 60, 95 and 140 units per second, with any other value treated as normal.
            String speed = section.target.get("speed").asString(calls.get("speed").asString("normal"));
            float pixelsPerSecond = speed.equals("slow") ? 60.0f : speed.equals("fast") ? 140.0f : 95.0f;
            float totalWidth = this.tickerTotalWidth;
            float scroll;
            if (totalWidth <= 0.0f) {
                scroll = 0.0f;
            } else {
                // The scroll position wraps every cycle. For example, 10 s at 95 gives 950 mod 944
                // = 6.
                scroll = (float) (count / 1000.0 * pixelsPerSecond % totalWidth);
            }
            float clipLeft;
            if (place != null) {
                clipLeft = cubicBezier.p1x;
            } else {
                // The bar clips 26 units inside each end with no edge fade. A slot uses its full
                // width with edge fades of 12% of the width, capped at 56.
                clipLeft = cubicBezier.p1x + 26.0f;
            }
            float clipRight;
            if (place != null) {
                clipRight = cubicBezier.p1x + cubicBezier.p2x;
            } else {
                clipRight = cubicBezier.p1x + cubicBezier.p2x - 26.0f;
            }
            float fadeLength;
            if (place != null) {
                fadeLength = Math.min(56.0f, (clipRight - clipLeft) * 0.12f);
            } else {
                fadeLength = 0.0f;
            }
            Paint paint = this.fillPaint;
            // In the bar, the separator dots use the accent color. In a slot they use the text
            // color.
            if (place == null) {
                color = colors.color("accent", 1.0f);
            }
            paint.setColor(color);
            if (fadeLength > 0.0f) {
                // An offscreen layer is needed for the edge fade, so that the DST_IN gradient
                // affects only the ticker content and not the pixels already behind it.
                canvas.saveLayer(clipLeft, cubicBezier.p1y, clipRight, cubicBezier.p2y + cubicBezier.p1y, null);
            } else {
                canvas.save();
            }
            canvas.clipRect(clipLeft, cubicBezier.p1y, clipRight, cubicBezier.p2y + cubicBezier.p1y);
            int pass = 0;
            float clipWidth;
            while (true) {
                float passOffset = pass;
                float total = this.tickerTotalWidth;
                clipWidth = clipRight - clipLeft;
                // Each pass draws one copy of the sequence, shifted by totalWidth. Passes stop
                // once a copy would start past the visible width, with 64 as a hard cap when items
                // are short compared with the box.
                if (!(passOffset * total - scroll < total + clipWidth) || pass >= 64) {
                    break;
                }
                Iterator iterator = this.tickerLayouts.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    int nextIndex = index + 1;
                    Layout layout = (StaticLayout) iterator.next();
                    float itemOffset = this.tickerOffsets[index];
                    float start = this.tickerTotalWidth * passOffset + itemOffset - scroll;
                    // Items lying wholly outside the clipped span are skipped.
                    if (!(start > clipWidth) && !(layout.getWidth() + start < 0.0f)) {
                        float drawX;
                        if (this.tickerRtl) {
                            // In RTL, positions are mirrored from the right edge, so text enters
                            // from the left and moves right.
                            drawX = clipRight - start - layout.getWidth();
                        } else {
                            drawX = clipLeft + start;
                        }
                        canvas.save();
                        // Each layout is centered vertically within the box.
                        canvas.translate(drawX, (cubicBezier.p2y - layout.getHeight()) / 2.0f + cubicBezier.p1y);
                        layout.draw(canvas);
                        canvas.restore();
                        // The dot sits in the middle of the spacer following the item in scroll
                        // order.
                        float dotX = this.tickerRtl ? drawX - this.tickerSpacer / 2.0f : drawX + layout.getWidth() + this.tickerSpacer / 2.0f;
                        canvas.drawCircle(dotX, cubicBezier.p2y / 2.0f + cubicBezier.p1y, 4.0f, this.fillPaint);
                    }
                    index = nextIndex;
                }
                pass++;
            }
            if (fadeLength > 0.0f) {
                // The gradient is rebuilt only when the clip bounds change. For example, a clip
                // width of 800 gives a fade of 56 and a stop of 0.07.
                if (this.gradientStart != clipLeft || this.gradientEnd != clipRight) {
                    float stop = fadeLength / clipWidth;
                    // The gradient alpha is 0 at both ends, so content fades out toward the edges.
                    this.fadePaint.setShader(new LinearGradient(clipLeft, 0.0f, clipRight, 0.0f, new int[]{0, -16777216, -16777216, 0},
                            new float[]{0.0f, stop, 1.0f - stop, 1.0f}, Shader.TileMode.CLAMP));
                    this.gradientStart = clipLeft;
                    this.gradientEnd = clipRight;
                }
                canvas.drawRect(clipLeft, cubicBezier.p1y, clipRight, cubicBezier.p2y + cubicBezier.p1y, this.fadePaint);
            }
            // The first restore closes the layer or save made for clipping, and the second closes
            // the rotation save.
            canvas.restore();
            canvas.restore();
        }
    }

    public final void drawTransport(Canvas canvas, ScreenConfig board, CubicBezier inset, LayoutTarget section, LivePlace mode, JsonValue data, ColorPalette colors, TypefaceFactory typefaces, String lang, boolean rtl, long serverTimeMs) {
        Iterable rows = data.get("rows").asList();
        ArrayList arrayList = new ArrayList<>();
        for (Object next : rows) {
            // "at" is in seconds. A row is kept while it is less than 15 s in the past.
            if (((JsonValue) next).get("at").asDouble(0.0) * 1000 > serverTimeMs - 15000) {
                arrayList.add(next);
            }
        }
        boolean compact = mode.compact;
        // Compact mode shows two rows. Otherwise the section's "rows" value, defaulting to 4, is
        // clamped to 2..6.
        List shown = CollectionsKt.take(arrayList, compact ? 2 : RangesKt.coerceIn((int) section.target.get("rows").asDouble(4), 2, 6));
        List notices;
        if (compact) {
            notices = CollectionsKt.emptyList();
        } else {
            Iterable noticeItems = data.get("notices").asList();
            ArrayList arrayList2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(noticeItems, 10));
            for (JsonValue item : (Iterable<JsonValue>) noticeItems) {
                arrayList2.add(item.asString(""));
            }
            ArrayList arrayList3 = new ArrayList<>();
            notices = arrayList3;
            for (Object obj : arrayList2) {
                if (!StringsKt.isBlank((String) obj)) {
                    arrayList3.add(obj);
                }
            }
        }
        if (shown.isEmpty() && notices.isEmpty()) {
            return;
        }
        float width = compact ? 480.0f : 560.0f;
        // Height grows 46 per row, plus 40 for the notice line. For example, 3 rows with a notice
        // give 138 + 54 + 40 + 20 = 252.
        float height = shown.size() * 46.0f + 54.0f + (!notices.isEmpty() ? 40.0f : 0.0f) + 26.0f - 6.0f;
        Pair calcPosition = calcPosition(mode, inset, width, height, rtl);
        float floatValue = ((Number) calcPosition.component1()).floatValue();
        float floatValue2 = ((Number) calcPosition.component2()).floatValue();
        drawCard(this, canvas, colors, floatValue, floatValue2, width, height, 0.0f, mode.resolveFade(rtl), 64);
        int ink = colors.color("ink", 1.0f);
        int inkMuted = colors.color("ink_muted", 1.0f);
        int accent = colors.color("accent", 1.0f);
        float headerY = floatValue2 + 26.0f + 18.0f;
        float innerWidth = width - 2 * 26.0f;
        TextPaint labelPaint = this.nowServingPaint;
        setTextStyle(labelPaint, typefaces, "body", 600, rtl, 19.0f, inkMuted);
        String upperCase = board.localized(lang, "departures").toUpperCase(Locale.ROOT);
        float textX = floatValue + 26.0f;
        drawEllipsizedText(canvas, labelPaint, upperCase, textX, headerY, innerWidth, rtl);
        float rowY = headerY + 14.0f;
        for (JsonValue row : (List<JsonValue>) shown) {
            rowY += 46.0f;
            boolean cancelled = row.get("cancelled").asBoolean(false);
            // Minutes are the whole minutes until departure, floored at 0. For example, a
            // departure 150 s ahead gives 2, and one 30 s ahead gives 0, which shows "now".
            int minutes = (int) Math.max(0L, ((long) row.get("at").asDouble(0.0) * 1000L - serverTimeMs) / 60000L);
            String str = cancelled ? board.localized(lang, "cancelled") : minutes > 0 ? board.localized(lang, "min").replace("{n}", String.valueOf(minutes)) : board.localized(lang, "now");
            Paint badgePaint = this.centeredPaint;
            setTextStyle(badgePaint, typefaces, "body", 700, false, 20.0f, colors.color("bg", 1.0f));
            String line = row.get("line").asString("");
            if (line.length() == 0) {
                line = "\u2022";
            }
            // The badge is at least 58 wide. Its text is centered because centeredPaint is
            // center-aligned, and an empty line name shows a bullet.
            float badgeWidth = Math.max(58.0f, badgePaint.measureText(line) + 22.0f);
            float badgeX;
            if (rtl) {
                badgeX = floatValue + width - 26.0f - badgeWidth;
            } else {
                badgeX = textX;
            }
            Paint fill = this.fillPaint;
            fill.setColor(cancelled ? inkMuted : accent);
            RectF rect = this.cardRect;
            float badgeRight = badgeX + badgeWidth;
            rect.set(badgeX, rowY - 30.0f, badgeRight, rowY + 4.0f);
            canvas.drawRoundRect(rect, 10.0f, 10.0f, fill);
            float badgeBaseline = rowY - 6.0f;
            canvas.drawText(line, badgeWidth / 2.0f + badgeX, badgeBaseline, badgePaint);
            TextPaint textPaint = this.bodyPaint;
            setTextStyle(textPaint, typefaces, "body", 700, rtl, 24.0f, cancelled ? inkMuted : ink);
            float measureText = textPaint.measureText(str);
            float statusX;
            if (rtl) {
                statusX = textX;
            } else {
                // In left-to-right, the status text is right-aligned at the card's inner edge. In
                // RTL, it starts at the left padding.
                statusX = floatValue + width - 26.0f - measureText;
            }
            float baseline = rowY - 4.0f;
            canvas.drawText(str, statusX, baseline, textPaint);
            // The delay is converted to whole minutes, so 150 s shows "+2" and anything under 60 s
            // shows nothing. Cancelled rows never show a delay.
            int delayMinutes = (int) row.get("delay_s").asDouble(0) / 60;
            float delayWidth;
            if (!cancelled && delayMinutes >= 1) {
                setTextStyle(labelPaint, typefaces, "body", 600, rtl, 19.0f, accent);
                String delay = "+" + delayMinutes;
                delayWidth = labelPaint.measureText(delay) + 12.0f;
                canvas.drawText(delay, rtl ? statusX + measureText + 12.0f : statusX - delayWidth, badgeBaseline, labelPaint);
            } else {
                delayWidth = 0.0f;
            }
            setTextStyle(textPaint, typefaces, "body", 500, rtl, 23.0f, cancelled ? inkMuted : ink);
            textPaint.setStrikeThruText(cancelled);
            // The destination fills the space left after the badge, status and delay, and the two
            // 16-unit gaps.
            float destinationX = rtl ? textX + measureText + delayWidth + 16.0f : badgeRight + 16.0f;
            drawEllipsizedText(canvas, textPaint, row.get("to").asString(""), destinationX, baseline, innerWidth - badgeWidth - measureText - delayWidth - 32.0f, rtl);
            // Strike-through is reset because bodyPaint is shared with the following draw steps.
            textPaint.setStrikeThruText(false);
        }
        if (!notices.isEmpty()) {
            setTextStyle(labelPaint, typefaces, "body", 500, rtl, 19.0f, inkMuted);
            // Only the first non-blank notice is shown.
            drawEllipsizedText(canvas, labelPaint, (String) CollectionsKt.first(notices), textX, rowY + 38.0f, innerWidth, rtl);
        }
    }

    /** Draws a label, shrinking it (down to 70%) when it does not fit the width. */
    public final void drawFittedText(Canvas canvas, TypefaceFactory typefaces, String text, float x, float y, float maxWidth, boolean rtl, float size, int color, boolean centered) {
        // This uses the shared nowServingPaint and resets its letter spacing afterwards, so other
        // users of the paint are unaffected.
        TextPaint paint = this.nowServingPaint;
        setTextStyle(paint, typefaces, "body", 600, rtl, size, color);
        paint.setLetterSpacing(rtl ? 0.0f : letterSpacing);
        float measureText = paint.measureText(text);
        if (measureText > maxWidth) {
            // The size shrinks proportionally but never below 70%. For example, size 20 measuring
            // 250 in 200 becomes 16. Text still too wide at 14 is then ellipsized by the draw
            // helpers.
            setTextStyle(paint, typefaces, "body", 600, rtl, RangesKt.coerceAtLeast(size * maxWidth / measureText, 0.7f * size), color);
        }
        if (centered) {
            drawCenteredText(canvas, paint, text, x, y, maxWidth);
        } else {
            drawEllipsizedText(canvas, paint, text, x, y, maxWidth, rtl);
        }
        paint.setLetterSpacing(0.0f);
    }

    /** Placeholder bar shown where the called number would be. */
    public final void drawDot(Canvas canvas, float centerX, float centerY, float tileHeight, TileColors colors) {
        // The bar is 20% of tile height wide and 2.6% of it thick, with a minimum of 4. Its corner
        // radius equals half the thickness, giving rounded ends.
        float thickness = RangesKt.coerceAtLeast(tileHeight * 0.026f, 4.0f);
        Paint fill = this.fillPaint;
        fill.setColor(colors.muted);
        RectF rect = this.cardRect;
        float halfWidth = 0.2f * tileHeight / 2.0f;
        float halfThickness = thickness / 2.0f;
        rect.set(centerX - halfWidth, centerY - halfThickness, centerX + halfWidth, centerY + halfThickness);
        canvas.drawRoundRect(rect, halfThickness, halfThickness, fill);
    }
}
