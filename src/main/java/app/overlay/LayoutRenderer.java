/*
 * Draws one frame of a language's scene onto a canvas at a request time, as an overlay layer. draw
 * looks up the scene renderer by language, finds the timed window the time falls into and makes
 * sure that window's prepared frame exists. It then scales and centres the scene and passes each
 * sprite to the renderer. The request's mode, selection and glide settings are written onto the
 * shared renderer for the duration of the draw and reset afterwards.
 */
package app.overlay;

import android.graphics.Canvas;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Draws a language's scene, scaled to fit and centred in the canvas. */
public final class LayoutRenderer implements OverlayLayer {
    public final boolean hasTextMode;
    public final Function0 enabledFlag;
    public final Function1 sources;
    public final Function1 enabledLangs;

    public LayoutRenderer(LangLookup sources, boolean hasTextMode, LookupFunction enabledLangs, PlusLabelDrawer enabledFlag) {
        this.sources = sources;
        this.hasTextMode = hasTextMode;
        this.enabledLangs = enabledLangs;
        this.enabledFlag = enabledFlag;
    }

    @Override
    public final boolean isReady() {
        Function0 ready = enabledFlag;
        // When no flag was supplied, the layer counts as always ready.
        return ready != null ? ((Boolean) ready.invoke()).booleanValue() : true;
    }

    @Override
    public final boolean matches(String lang) {
        return (Boolean) this.enabledLangs.invoke(lang);
    }

    @Override
    public final boolean isVisible() {
        return this.hasTextMode;
    }

    @Override
    public final void draw(Canvas canvas, int pxW, int pxH, String lang, DrawRequest req) {
        Function0 ready = enabledFlag;
        if (ready != null) {
            ready.invoke();
        }
        // If there is no renderer for the language, or its renderer has no windows, nothing is
        // drawn, not even the background.
        SceneRenderer renderer = (SceneRenderer) sources.invoke(lang);
        if (renderer == null) return;
        if (renderer.windows.isEmpty()) return;

        // Find the unit the request time falls into and the offset inside it.
        List units = renderer.windows;
        // Negative times count as 0. For example, with windows of 1000 and 2000 ms and a time of
        // 1500, the first window is skipped and leaves 500, which falls inside the second window
        // at offset 500.
        float remaining = Math.max(0.0F, req.time);
        int unitIndex;
        float unitOffset;
        Iterator it = units.iterator();
        while (true) {
            if (!it.hasNext()) {
                // Past the end of all windows, the last window is used at its full duration, for
                // example a time of 4000 with the windows above.
                LayoutSpacing last = (LayoutSpacing) units.get(units.size() - 1);
                unitIndex = Math.max(0, units.size() - 1);
                unitOffset = last != null ? last.durationMs : 0.0F;
                break;
            }
            LayoutSpacing unit = (LayoutSpacing) it.next();
            float length = unit.durationMs;
            if (remaining < length) {
                // Inside the windows, the unit's own index field is used, not its position in the
                // list.
                unitIndex = unit.index;
                unitOffset = remaining;
                break;
            }
            remaining -= length;
        }

        Grid frame;
        // preparedWindows is locked for each read, and ensurePrepared runs outside the lock when
        // the frame is missing.
        synchronized (renderer.preparedWindows) {
            frame = (Grid) renderer.preparedWindows.get(unitIndex);
        }
        if (frame == null) {
            renderer.ensurePrepared(unitIndex);
            synchronized (renderer.preparedWindows) {
                frame = (Grid) renderer.preparedWindows.get(unitIndex);
            }
        }

        float w = pxW;
        float h = pxH;
        // A uniform scale fits the whole scene. For example, a 1920 by 1200 canvas and a 1920 by
        // 1080 scene give scale 1 and a 60 px band above and below.
        float scale = Math.min(w / renderer.getScene().canvasWidth, h / renderer.getScene().canvasHeight);
        renderer.scale = scale;
        int saved = canvas.save();
        if (req.mode != RenderMode.TEXT) {
            // The background is drawn before the translate, so it also fills the bands; TEXT mode
            // leaves it out.
            canvas.drawColor(renderer.palette.color("bg", 1.0F));
        }
        canvas.translate((w - renderer.getScene().canvasWidth * scale) / 2.0F, (h - renderer.getScene().canvasHeight * scale) / 2.0F);
        canvas.scale(scale, scale);
        canvas.clipRect(0.0F, 0.0F, renderer.getScene().canvasWidth, renderer.getScene().canvasHeight);

        // renderLayer reads these renderer fields during this draw; the ones cleared after the
        // loop go back to their defaults so they do not carry over to the renderer's next use.
        renderer.endTime = frame.cellSize;
        renderer.elapsedTime = unitOffset;
        renderer.progress = -1.0F;
        RenderMode mode = renderer.layerFilter = req.mode;
        renderer.textMetrics = req.selection;
        boolean glide = renderer.glideEnabled = req.glide;
        renderer.glideTextOnly = mode == RenderMode.TEXT && glide;

        for (Sprite sprite : (List<Sprite>) frame.rows) {
            int index = renderer.currentIndex = sprite.frame;
            ItemFilter filter = req.filter;
            float alpha;
            float spriteScale;
            float dx;
            float dy;
            // When the filter accepts the sprite, it fills glyphMetrics. If enabled is set there,
            // the sprite is skipped; otherwise scaleX is used as alpha, scaleY as scale and the
            // offsets as the shift. Sprites the filter does not accept draw unchanged.
            if (filter != null && filter.accept(index, false, sprite.strokePaint, renderer.glyphMetrics)) {
                ViewTransform transform = renderer.glyphMetrics;
                if (transform.enabled) {
                    continue;
                }
                alpha = transform.scaleX;
                dx = transform.offsetX;
                dy = transform.offsetY;
                spriteScale = transform.scaleY;
            } else {
                dx = 0.0F;
                dy = 0.0F;
                alpha = 1.0F;
                spriteScale = 1.0F;
            }
            renderer.renderLayer(sprite, canvas, alpha, spriteScale, dx, dy);
        }

        renderer.layerFilter = RenderMode.ALL;
        renderer.textMetrics = null;
        renderer.glideEnabled = false;
        renderer.glideTextOnly = false;
        // Undoes the translate, the scale and the clip together.
        canvas.restoreToCount(saved);
    }
}
