/*
 * Maps a time position onto a looping list of scene segments and, inside one segment, onto a
 * language layer, including fade and tail windows around each layer boundary. locate wraps the
 * time into one period and picks segments through segmentAt, reporting one segment or a transition
 * pair. findSegment takes one such Measure and fills language and fade data, with all its windows
 * derived from the clamped fadeWidth.
 */
package app.overlay;


import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class CyclicTimeline {
    public final int leadIn;
    public final int overlap;
    public final float fadeWidth;
    public final float period;
    public final List segments;
    public final float tailLength;

    /**
     * fadeWidth is clamped to 350..600 before leadIn and overlap are derived; with 400, leadIn is
     * 300 and overlap 60.
     */
    public CyclicTimeline(ArrayList segments, float period, float fadeWidth) {
        this.segments = segments;
        this.period = period;
        this.fadeWidth = RangesKt.coerceIn(fadeWidth, 350.0f, 600.0f);
        this.leadIn = MathKt.roundToInt(0.75f * this.fadeWidth);
        this.overlap = MathKt.roundToInt(this.fadeWidth * 0.15f);
        this.tailLength = 2800.0f;
    }

    /**
     * Needs at least one layer. The first boundary i whose fade window [start-leadIn, +fadeWidth)
     * or tail window [start-overlap, +tailLength) holds x wins, where start is the layer's scale
     * plus shift. With start 1000 and fadeWidth 400, x=800 still shows layer i-1 while fading, and
     * x=1000 already shows layer i with it as tailLanguage.
     */
    public final void findSegment(Measure oc, float x, MediaOptions diag) {
        Intrinsics.checkNotNullParameter(oc, "oc");
        SceneSpec sceneSpec = oc.style;
        float shift = oc.weight - sceneSpec.offsetX;
        List list = sceneSpec.layers;
        int size = list.size();
        int current = 0;
        // current becomes the last layer whose start minus overlap is at or before x, or 0; it is
        // used only when no boundary window matches.
        for (int i = 1; i < size; i++) {
            if (x >= (((LangSetting) list.get(i)).scale + shift) - this.overlap) {
                current = i;
            }
        }
        int size2 = list.size();
        int i2 = 1;
        while (true) {
            int overlap = this.overlap;
            if (i2 >= size2) {
                String lang = ((LangSetting) list.get(current)).language;
                Intrinsics.checkNotNullParameter(lang, "lang");
                diag.transitioning = false;
                diag.language = lang;
                diag.fadeFromLanguage = null;
                diag.tailLanguage = null;
                diag.fadeOffset = 0.0f;
                diag.tailOffset = 0.0f;
                diag.previousLanguage = lang;
                diag.nextLanguage = lang;
                return;
            }
            float scale = (shift + ((LangSetting) list.get(i2)).scale) - this.leadIn;
            float scale2 = (shift + ((LangSetting) list.get(i2)).scale) - overlap;
            float fadeSpan = this.fadeWidth;
            boolean fade = x >= scale && x < scale + fadeSpan;
            boolean out = x >= scale2 && x < scale2 + this.tailLength;
            if (fade || out) {
                diag.transitioning = true;
                String activeLang = ((LangSetting) list.get(x >= scale2 ? i2 : i2 - 1)).language;
                Intrinsics.checkNotNullParameter(activeLang, "<set-?>");
                diag.language = activeLang;
                diag.fadeFromLanguage = fade ? ((LangSetting) list.get(i2 - 1)).language : null;
                diag.fadeOffset = x - scale;
                diag.fadeWidth = fadeSpan;
                diag.tailLanguage = x >= scale2 ? ((LangSetting) list.get(i2)).language : null;
                diag.tailOffset = (x - scale2) + sceneSpec.duration;
                String lang2 = ((LangSetting) list.get(i2 - 1)).language;
                Intrinsics.checkNotNullParameter(lang2, "<set-?>");
                diag.previousLanguage = lang2;
                String lang3 = ((LangSetting) list.get(i2)).language;
                Intrinsics.checkNotNullParameter(lang3, "<set-?>");
                diag.nextLanguage = lang3;
                return;
            }
            i2++;
        }
    }

    /**
     * Clears every output field, then reports either the segment under the wrapped time or a
     * transition pair with scale set to the time elapsed since that transition began.
     */
    public final void locate(float t, LayoutInfo out) {
        float wt = wrapTime(t);
        out.primary = null;
        out.secondary = null;
        out.tertiary = null;
        out.background = null;
        out.scale = 0.0f;
        List segs = this.segments;
        int sz = segs.size();
        int idx = 0;
        for (int i = 0; i < sz; i++) {
            if (((SceneSpec) segs.get(i)).offsetX <= wt) {
                idx = i;
            }
        }
        Measure sel = segmentAt(idx + 1);
        Measure pri = segmentAt(idx);
        Measure prv = segmentAt(idx - 1);
        TransitionMetrics selTr = sel.style.transition;
        // The next segment's transition, starting half its length before that segment's weight, is
        // checked before the current segment's still-running one.
        if (selTr.baseSize > 0.0f && wt >= sel.weight - selTr.half) {
            out.secondary = pri;
            out.tertiary = sel;
            out.background = selTr;
            out.scale = wt - (sel.weight - selTr.half);
            return;
        }
        TransitionMetrics priTr = pri.style.transition;
        if (priTr.baseSize > 0.0f && wt < (pri.weight - priTr.half) + priTr.baseSize) {
            out.secondary = prv;
            out.tertiary = pri;
            out.background = priTr;
            out.scale = wt - (pri.weight - priTr.half);
            return;
        }
        out.primary = pri;
    }

    /**
     * Wraps the index with floor arithmetic and shifts the weight by whole periods: with three
     * segments, -1 gives segment 2 at offsetX minus period and 3 gives segment 0 at offsetX plus
     * period. An empty list throws ArithmeticException.
     */
    public final Measure segmentAt(int i) {
        List list = this.segments;
        int size = list.size();
        int floorDiv = Math.floorDiv(i, size);
        int floorMod = Math.floorMod(i, size);
        SceneSpec source = (SceneSpec) list.get(floorMod);
        return new Measure(source, floorMod, source.offsetX + (floorDiv * this.period));
    }

    /**
     * Java's % keeps the sign of t, so negatives are shifted up: with period 10000, -250 becomes
     * 9750.
     */
    public final float wrapTime(float t) {
        float period = this.period;
        float x = t % period;
        return x < 0.0f ? x + period : x;
    }
}
