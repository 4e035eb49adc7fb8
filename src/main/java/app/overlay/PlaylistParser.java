package app.overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A checked nvf package (PlayerUtil.parsePackageJson): the raw text and its JSON tree. It is also
 * the package manifest: version() and the "data" of a played copy (film, locale, until).
 */
public final class PlaylistParser {
    public final String raw;
    public final JsonValue json;
    public final JsonValue data;

    public PlaylistParser(String raw, JsonValue json) {
        this.raw = raw;
        this.json = json;
        this.data = json;
    }

    /** The package's "languages", or its own locale when it lists none. */
    public final List<String> getLanguages() {
        ArrayList<String> out = new ArrayList<>();
        for (JsonValue lang : json.get("languages").items()) {
            String s = lang.asString("");
            if (s.length() > 0 && !out.contains(s)) {
                out.add(s);
            }
        }
        if (out.isEmpty()) {
            out.add(json.get("locale").asString("en"));
        }
        return out;
    }

    /** The url of every media entry, in document order. */
    public final List<String> getMediaUrls() {
        ArrayList<String> out = new ArrayList<>();
        JsonValue media = json.get("media");
        for (String key : media.keys()) {
            String url = media.get(key).get("url").asStringOrNull();
            if (url != null) {
                out.add(url);
            }
        }
        return out;
    }

    /** The package version the server gave it, or null. */
    public final Long version() {
        return json.get("version").isNumber() ? Long.valueOf(json.get("version").asLong(0L)) : null;
    }

    public final Long getText() {
        return version();
    }
}
