/*
 * Holds the player's JSON settings in static state shared by the whole process. loadConfig fills
 * config from a bundled asset, and the getters read either config itself or its options section,
 * which optionsCache can replace. Missing keys and sections give empty values or fallbacks instead
 * of errors, so callers check for empty strings and lists.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;

/** Player settings read from assets/player-config.json. */
public abstract class PlayerConfig {
    public static JSONObject config = new JSONObject();
    /** When set, used instead of the bundled "options" section. */
    public static volatile JSONObject optionsCache;

    /**
     * Reads the whole asset as UTF-8 in 8 KB chunks; any failure, such as a missing file or bad
     * JSON, leaves an empty config rather than the previous one.
     */
    public static void loadConfig(Context ctx) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("player-config.json"), StandardCharsets.UTF_8), 8192)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = r.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
            config = new JSONObject(text.toString());
        } catch (Exception e) { config = new JSONObject(); }
    }

    public static String getSectionString(String section, String key) {
        return getSection(section).optString(key, "");
    }

    /**
     * A missing or non-object section gives a fresh empty object, so callers can chain further
     * lookups.
     */
    public static JSONObject getSection(String key) {
        JSONObject section = getOptions().optJSONObject(key);
        return section != null ? section : new JSONObject();
    }

    /** Non-empty strings of the array [key] in [section]. */
    public static List<String> getStringList(String section, String key) {
        JSONObject root = getSection(section);
        JSONArray array = root.optJSONArray(key);
        // A missing array gives an immutable empty list, while a present one gives a new
        // modifiable list.
        if (array == null) return Collections.emptyList();
        List<String> values = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Non-string entries come back in string form, and missing ones come back empty and
            // are dropped below; for example, ["a", "", 5] gives a and 5.
            values.add(array.optString(i, ""));
        }
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.length() > 0) {
                result.add(value);
            }
        }
        return result;
    }

    /** The layouts (channels) the screen can switch to: the list of section channels, ListItem's fields in snake_case. */
    public static List<ListItem> getChannels() {
        JSONArray array = getSection("channels").optJSONArray("list");
        List<ListItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Missing fields take 0 from optInt, false from optBoolean and an empty string from
            // optString.
            items.add(new ListItem(o.optInt("id"), o.optString("name"), o.optBoolean("portrait"), o.optInt("width"), o.optInt("height"), o.optBoolean("split"),
                    o.optInt("parts"), o.optInt("warn_times"), o.optBoolean("warn_standing"), o.optString("group"), o.optString("label"), o.optString("tone")));
        }
        return items;
    }

    public static String getServer(String fallback) {
        // Read from the top level of config rather than from options, so optionsCache does not
        // affect it.
        String s = config.optString("server", "");
        // All trailing slashes are removed, so host/api// becomes host/api; an empty result falls
        // back.
        s = StringsKt.trimEnd(s, '/');
        if (s.length() == 0) s = fallback;
        return s;
    }

    public static String getAppearanceString(String key) {
        JSONObject o = getOptions().optJSONObject("appearance");
        if (o == null) o = new JSONObject();
        return o.optString(key, "");
    }

    public static JSONObject getOptions() {
        JSONObject obj = optionsCache;
        // optionsCache wins when it is set; otherwise the config's options object is used, and
        // failing that a fresh empty object.
        return obj != null ? obj : config.optJSONObject("options") != null ? config.optJSONObject("options") : new JSONObject();
    }

    public static int parseAppearanceColor(String key, String fallback) {
        JSONObject o = getOptions().optJSONObject("appearance");
        if (o == null) o = new JSONObject();
        String s = o.optString(key, "");
        if (s.length() == 0) {
            // Falls back first to the top-level splash section, then to fallback.
            JSONObject splash = config.optJSONObject("splash");
            if (splash == null) splash = new JSONObject();
            s = splash.optString(key, fallback);
        }

        try {
            return Color.parseColor(s);
        } catch (Exception e) {
            // An unparseable value uses fallback instead; if fallback does not parse either, the
            // exception from Color.parseColor propagates.
            return Color.parseColor(fallback);
        }
    }
}
