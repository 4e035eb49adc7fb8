package app.overlay;

import java.util.HashMap;
import java.util.Locale;

/**
 * One language of the content (DataSource.findTrack): the language's package document (json), its
 * locale (default: the language), the bundle lists (edited in place by ScenePlaylist and SceneRenderer), a fixed "now" if
 * the package has one, and whether the language is written right to left.
 */
public final class LocalizedBundle {
    public final JsonValue json;
    public final String locale;
    public final HashMap lists;
    public final Long now;
    public final boolean sequenced;
    public final Boolean rightToLeft;

    public LocalizedBundle(String lang, JsonValue json) {
        this.json = json;
        this.locale = json.get("locale").asString(lang);
        // Packages with motion 2 or more play on the sequenced timeline.
        this.sequenced = (int) json.get("motion").asDouble(1) >= 2;
        this.lists = new HashMap();
        JsonValue src = json.get("bundle").get("lists");
        for (String key : src.keys()) {
            this.lists.put(key, src.get(key).value);
        }
        this.now = TimeParser.parse(json.get("now").asStringOrNull());
        String language = this.locale.split("-")[0].toLowerCase(Locale.ROOT);
        this.rightToLeft = SceneRenderer.rtlLanguages.contains(language);
    }

    /**
     * The bundle's text for a label key, or "" when it has none.
     */
    public final String getLabel(String key) {
        return this.json.get("bundle").get("labels").get(key).asString("");
    }
}
