package app.overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A scene definition as a SceneRenderer binds it, read from its JSON: canvas {w, h}, elements,
 * bind (the bundle list the scene shows), mode ("single": a window per item, "list": pages of
 * items, otherwise one window), driver, show_from / show_until, and the window timing base_ms,
 * per_item_ms, min_ms, max_ms, max_per_page and stage_ms.
 */
public final class SlideConfig {
    public final JsonValue source;
    public final float canvasWidth;
    public final float canvasHeight;
    public final List elements;
    public final String kindBinding;
    public final String mode;
    public final JsonValue driver;
    public final String showFrom;
    public final String showUntil;
    public final float baseMs;
    public final float perItemMs;
    public final float minMs;
    public final float maxMs;
    public final int maxItemsPerPage;
    public final float stageDuration;
    public final float transitionMs;
    public final JsonValue settings;
    public final Outro outro;

    public SlideConfig(JsonValue source) {
        this.source = source;
        this.canvasWidth = (float) source.get("canvas").get("w").asDouble(1920.0);
        this.canvasHeight = (float) source.get("canvas").get("h").asDouble(1080.0);
        ArrayList list = new ArrayList();
        for (Object element : source.get("elements").asList()) {
            list.add(element);
        }
        this.elements = list;
        this.kindBinding = source.get("bind").asString("");
        this.mode = source.get("mode").asString("static");
        this.driver = source.get("driver");
        this.showFrom = source.get("show_from").asStringOrNull();
        this.showUntil = source.get("show_until").asStringOrNull();
        this.baseMs = (float) source.get("base_ms").asDouble(8000.0);
        this.perItemMs = (float) source.get("per_item_ms").asDouble(0.0);
        this.minMs = (float) source.get("min_ms").asDouble(0.0);
        this.maxMs = (float) source.get("max_ms").asDouble(600000.0);
        this.maxItemsPerPage = (int) source.get("max_per_page").asDouble(Integer.MAX_VALUE);
        this.stageDuration = (float) source.get("stage_ms").asDouble(1000.0);
        this.transitionMs = (float) source.get("transition_ms").asDouble(350.0);
        this.settings = source.get("settings");
        this.outro = source.has("outro") ? new Outro((float) source.get("outro").get("dur_ms").asDouble(0.0)) : null;
    }

    /** The first element, depth first through "children", of type "repeat" (the item layout), or null. */
    public final JsonValue findRepeatElement(List elements) {
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            JsonValue element = (JsonValue) iterator.next();
            if ("repeat".equals(element.get("type").asString(""))) {
                return element;
            }
            ArrayList children = new ArrayList();
            for (Object child : element.get("children").asList()) {
                children.add(child);
            }
            JsonValue found = findRepeatElement(children);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
