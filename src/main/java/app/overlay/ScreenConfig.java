package app.overlay;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The live-board layout of a package (its "live" object, PlayerUtil.parseLiveLayout): the poll
 * endpoint, the board size (padX x padY) and frame box (meta), the widget sections, their labels
 * per language, their places and the widget slots (boxes) of each scene seat.
 */
public final class ScreenConfig {
    /** Widget types a section may have. */
    public static final Set KNOWN_WIDGETS = new HashSet<>(java.util.Arrays.asList("queue", "ticker", "transit", "transport"));
    public static final Set ELEMENT_TYPES = KNOWN_WIDGETS;
    /** Named places a section or card may take; "free" places use coordinates. */
    public static final Set PLACE_MODES = new HashSet<>(java.util.Arrays.asList("top", "bottom", "top_left", "top_right", "bottom_left", "bottom_right"));
    /** Slot widgets drawn as departure lists by TickerLayouts. */
    public static final Set ALERT_WIDGETS = new HashSet<>(java.util.Arrays.asList("transit", "departures"));
    public static final Set LIST_BOX_KEYS = ALERT_WIDGETS;

    /** Labels used when the package gives none for the language. */
    public static final Map<String, String> DEFAULT_LABELS = new HashMap<>();

    static {
        DEFAULT_LABELS.put("now_serving", "Now serving");
        DEFAULT_LABELS.put("next", "Next");
        DEFAULT_LABELS.put("closed", "Closed");
        DEFAULT_LABELS.put("waiting", "{n} waiting");
        DEFAULT_LABELS.put("wait_min", "about {n} min");
        DEFAULT_LABELS.put("departures", "Departures");
        DEFAULT_LABELS.put("cancelled", "Cancelled");
        DEFAULT_LABELS.put("min", "{n} min");
        DEFAULT_LABELS.put("now", "Now");
    }

    public final String endpoint;
    public final long pollMs;
    public final CubicBezier meta;
    public final List<LayoutTarget> elements;
    public final Map<String, Map<String, String>> labels;
    public final Map<String, Long> ttls;
    public final String version;
    public final Map<String, Map<String, LivePlace>> places;
    public final float padX;
    public final float padY;
    public final Map<String, Map<String, TextStyle>> slots;

    public ScreenConfig(String endpoint, long pollMs, CubicBezier meta, List<LayoutTarget> elements,
            Map<String, Map<String, String>> labels, Map<String, Long> ttls, String version,
            Map<String, Map<String, LivePlace>> places, int width, int height, Map<String, Map<String, TextStyle>> slots) {
        this.endpoint = endpoint;
        this.pollMs = pollMs;
        this.meta = meta;
        this.elements = elements;
        this.labels = labels;
        this.ttls = ttls;
        this.version = version;
        this.places = places;
        this.padX = width;
        this.padY = height;
        this.slots = slots;
    }

    public final LayoutTarget findSection(String type) {
        for (LayoutTarget element : this.elements) {
            if (element.type.equals(type)) {
                return element;
            }
        }
        return null;
    }

    /** The slot of a widget for a scene seat (scene key), or null. */
    public final TextStyle findSlot(String seat, String widget) {
        Map<String, TextStyle> boxes = seat != null ? this.slots.get(seat) : null;
        return boxes != null ? boxes.get(widget) : null;
    }

    /** Where a section's card goes for a seat: its place for that seat, else the section's own position. */
    public final LivePlace resolveStyle(String seat, LayoutTarget section) {
        Map<String, LivePlace> seatPlaces = seat != null ? this.places.get(seat) : null;
        LivePlace place = seatPlaces != null ? seatPlaces.get(section.type) : null;
        if (place == null) {
            Map<String, LivePlace> all = this.places.get("*");
            place = all != null ? all.get(section.type) : null;
        }
        return place != null ? place : new LivePlace(section.position, section.target.get("compact").asBoolean(false));
    }

    /** A label in lang, else in English, else the built-in text, else the key. */
    public final String localized(String lang, String key) {
        Map<String, String> texts = this.labels.get(lang);
        String text = texts != null ? texts.get(key) : null;
        if (text == null && (texts = this.labels.get("en")) != null) {
            text = texts.get(key);
        }
        if (text == null) {
            text = DEFAULT_LABELS.get(key);
        }
        return text != null ? text : key;
    }

    /** The fixed ticker items of the layout (its ticker section's "items"). */
    public final List rows() {
        LayoutTarget ticker = findSection("ticker");
        return ticker != null ? ticker.target.get("items").asList() : Collections.emptyList();
    }
}
