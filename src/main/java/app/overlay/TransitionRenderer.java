/*
 * Draws one overlay scene for a playlist entry and picks the caption language shown, cross-fading
 * or sliding between languages while the controller reports a transition. drawTransition first has
 * the controller fill the caption state for the elapsed time, then takes one of three paths: a
 * layer cross-fade when the scene's match result differs between previous and next language, a
 * full-scene cross-fade when the scene is not ready, or a non-text draw plus separately animated
 * text otherwise. Each path returns the language the caller should treat as current.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class TransitionRenderer {
    public final Transform baseTransform;
    public final CyclicTimeline controller;
    public ValueLoader currentScene;
    public final MediaOptions fromCaption;
    public final LayoutInfo cache;
    public final ViewState layout;
    public ColorPalette palette;
    public final Path path;
    public final List scenes;
    public final MediaOptions toCaption;

    public TransitionRenderer(CyclicTimeline controller, ArrayList scenes, ColorPalette palette) {
        this.controller = controller;
        this.scenes = scenes;
        this.palette = palette;
        this.cache = new LayoutInfo();
        Transform baseTransform = new Transform();
        baseTransform.depth = 1.0f;
        baseTransform.zoom = 1.0f;
        baseTransform.x = 1.0f;
        baseTransform.y = 1.0f;
        baseTransform.alpha = 1.0f;
        this.baseTransform = baseTransform;
        this.fromCaption = new MediaOptions();
        this.toCaption = new MediaOptions();
        this.layout = new ViewState();
        this.path = new Path();
        // Scenes are later looked up by entry.index, so the list size must equal the controller's
        // segment count; a mismatch fails here rather than at draw time.
        if (scenes.size() != controller.segments.size()) {
            throw new IllegalArgumentException("one scene per playlist entry".toString());
        }
    }

    /**
     * The caption argument is an out-parameter: findSegment overwrites its fields on every call,
     * so the caller can reuse one instance. The returned string is the language that dominates the
     * frame.
     */
    public final String drawTransition(Canvas canvas, int width, int height, Measure entry, float elapsed, ItemFilter filter, MediaOptions caption) {
        OverlayLayer overlayLayer = (OverlayLayer) this.scenes.get(entry.index);
        TransitionMetrics spec = entry.style.transition;
        // For example, elapsed 10, weight 4, quarter 1 and offset 0.5 give a sceneTime of 10 - 3 +
        // 0.5 = 7.5.
        float quarter = spec.quarter;
        // Time inside the scene, shifted by the entry's weight and the spec's offset
        float sceneTime = elapsed - (entry.weight - quarter) + spec.offset;
        // This fills the caption fields read below, so it must run before caption.transitioning is read.
        this.controller.findSegment(entry, elapsed, caption);
        boolean enabled = caption.transitioning;
        RenderMode renderMode = RenderMode.ALL;
        // With no transition active, the scene is drawn once in every render mode with the current
        // language.
        if (!enabled) {
            overlayLayer.draw(canvas, width, height, caption.language, new DrawRequest(renderMode, sceneTime, filter, null, false));
            return caption.language;
        }
        // The cross-fade runs when the scene is ready and matches exactly one of the two
        // languages: the previous language is drawn fully, then the next is layered over it.
        if (overlayLayer.isReady() && overlayLayer.matches(caption.previousLanguage) != overlayLayer.matches(caption.nextLanguage)) {
            overlayLayer.draw(canvas, width, height, caption.previousLanguage, new DrawRequest(renderMode, sceneTime, filter, null, false));
            // The fade is stretched by 1.4, so a fadeWidth of 1 finishes at a fadeOffset of 1.4.
            float duration = caption.fadeWidth * 1.4f;
            float mix = RangesKt.coerceIn(RangesKt.coerceIn((caption.fadeOffset - 0.0f) / (duration - 0.0f), 0.0f, 1.0f), 0.0f, 1.0f);
            // smoothstep easing of the cross-fade
            float eased = (3.0f - (mix * 2.0f)) * (mix * mix);
            Paint paint = Paints.fillPaint;
            float layerWidth = width;
            float layerHeight = height;
            // Below this eased value the next language is not drawn at all, leaving only the
            // previous one.
            if (!(eased <= 0.002f)) {
                int saveCount = canvas.save();
                canvas.translate(layerWidth / 2.0f + 0.0f, layerHeight / 2.0f);
                canvas.scale(1.0f, 1.0f);
                canvas.translate(-layerWidth / 2.0f, -layerHeight / 2.0f);
                int alpha = MathKt.roundToInt(RangesKt.coerceIn(eased, 0.0f, 1.0f) * 255.0f);
                // At full opacity the offscreen layer is skipped and the next language is drawn
                // directly.
                if (alpha >= 255) {
                    overlayLayer.draw(canvas, width, height, caption.nextLanguage, new DrawRequest(RenderMode.NONTEXT, sceneTime, filter, null, false));
                    if (caption.tailLanguage != null) {
                        // Tail text is timed by tailOffset rather than sceneTime, and it carries
                        // no filter.
                        overlayLayer.draw(canvas, width, height, caption.nextLanguage, new DrawRequest(RenderMode.TEXT, caption.tailOffset, null, null, true));
                    }
                    canvas.restoreToCount(saveCount);
                } else {
                    // Drawing into an alpha layer blends the whole next-language pass at one
                    // opacity instead of per element.
                    int saveLayerAlpha = canvas.saveLayerAlpha(0.0f, 0.0f, layerWidth, layerHeight, alpha);
                    overlayLayer.draw(canvas, width, height, caption.nextLanguage, new DrawRequest(RenderMode.NONTEXT, sceneTime, filter, null, false));
                    if (caption.tailLanguage != null) {
                        overlayLayer.draw(canvas, width, height, caption.nextLanguage, new DrawRequest(RenderMode.TEXT, caption.tailOffset, null, null, true));
                    }
                    // The alpha layer is popped before the outer save, undoing the saves in
                    // reverse order.
                    canvas.restoreToCount(saveLayerAlpha);
                    canvas.restoreToCount(saveCount);
                }
            }
            // The answer flips to the next language once the eased fade reaches its midpoint.
            return eased >= 0.5f ? caption.nextLanguage : caption.previousLanguage;
        }
        // When the scene is not ready, it fades from fadeFromLanguage (or the current language) to
        // tailLanguage (or the same language). When both are equal, no second pass is drawn.
        if (!overlayLayer.isReady()) {
            String str = caption.fadeFromLanguage;
            if (str == null) {
                str = caption.language;
            }
            String str2 = caption.tailLanguage;
            if (str2 == null) {
                str2 = str;
            }
            overlayLayer.draw(canvas, width, height, str, new DrawRequest(renderMode, sceneTime, filter, null, false));
            // Unlike the branch above, this fade uses fadeWidth unstretched.
            float progress = caption.fadeOffset - 0.0f;
            float duration2 = caption.fadeWidth - 0.0f;
            float mix2 = RangesKt.coerceIn(RangesKt.coerceIn(progress / duration2, 0.0f, 1.0f), 0.0f, 1.0f);
            // smoothstep easing of the cross-fade
            float eased2 = (3.0f - (mix2 * 2.0f)) * (mix2 * mix2);
            if (!Intrinsics.areEqual(str2, str)) {
                Paint paint = Paints.fillPaint;
                float layerWidth = width;
                float layerHeight = height;
                if (!(eased2 <= 0.002f)) {
                    int saveCount2 = canvas.save();
                    canvas.translate(layerWidth / 2.0f + 0.0f, layerHeight / 2.0f);
                    canvas.scale(1.0f, 1.0f);
                    canvas.translate(-layerWidth / 2.0f, -layerHeight / 2.0f);
                    int alpha2 = MathKt.roundToInt(RangesKt.coerceIn(eased2, 0.0f, 1.0f) * 255.0f);
                    if (alpha2 >= 255) {
                        overlayLayer.draw(canvas, width, height, str2, new DrawRequest(RenderMode.ALL, sceneTime, filter, null, false));
                        canvas.restoreToCount(saveCount2);
                    } else {
                        int saveLayerAlpha2 = canvas.saveLayerAlpha(0.0f, 0.0f, layerWidth, layerHeight, alpha2);
                        overlayLayer.draw(canvas, width, height, str2, new DrawRequest(RenderMode.ALL, sceneTime, filter, null, false));
                        canvas.restoreToCount(saveLayerAlpha2);
                        canvas.restoreToCount(saveCount2);
                    }
                }
            }
            // The result is tailLanguage when present, even before the fade to it has finished.
            String str3 = caption.tailLanguage;
            return str3 == null ? caption.language : str3;
        }
        // A ready scene whose match result is the same for both languages keeps its non-text
        // content fixed in the current language; only the text moves.
        overlayLayer.draw(canvas, width, height, caption.language, new DrawRequest(RenderMode.NONTEXT, sceneTime, filter, null, false));
        String leadText = caption.fadeFromLanguage;
        if (leadText != null) {
            float progress = caption.fadeOffset;
            float duration3 = caption.fadeWidth;
            boolean isVisible = overlayLayer.isVisible();
            // The slide is driven by the fade offset and width, plus the scene's visibility and
            // this renderer.
            SlideAnimation animation = new SlideAnimation(progress, duration3, this, isVisible);
            overlayLayer.draw(canvas, width, height, leadText, new DrawRequest(RenderMode.TEXT, sceneTime, null, animation, false));
        }
        String trailText = caption.tailLanguage;
        if (trailText != null) {
            // Trailing text uses its own tailOffset clock and the final flag set to true, like the
            // tail draws above.
            overlayLayer.draw(canvas, width, height, trailText, new DrawRequest(RenderMode.TEXT, caption.tailOffset, null, null, true));
        }
        return trailText == null ? caption.language : trailText;
    }
}
