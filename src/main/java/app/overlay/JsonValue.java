package app.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A read-only view of one value of a parsed JSON tree (JsonParser gives Map, List, String, Double,
 * Boolean or null; org.json objects are read too). A missing key or index gives a node whose value
 * is null, so get() chains never throw; the as...() readers return the default when the value has
 * another type.
 */
public final class JsonValue {
    public final Object value;

    public JsonValue(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    public final JsonValue get(String key) {
        Object v = this.value;
        if (v instanceof Map) {
            return new JsonValue(((Map) v).get(key));
        }
        if (v instanceof JSONObject) {
            return new JsonValue(((JSONObject) v).opt(key));
        }
        return new JsonValue(null);
    }

    public final JsonValue at(int index) {
        Object v = this.value;
        if (v instanceof List) {
            List list = (List) v;
            return new JsonValue(index >= 0 && index < list.size() ? list.get(index) : null);
        }
        if (v instanceof JSONArray) {
            return new JsonValue(((JSONArray) v).opt(index));
        }
        return new JsonValue(null);
    }

    public final JsonValue item(int index) {
        return at(index);
    }

    /** The elements of an array, each as a node; empty for anything else. */
    public final List<JsonValue> items() {
        int n = this.value instanceof List || this.value instanceof JSONArray ? size() : 0;
        ArrayList<JsonValue> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(at(i));
        }
        return out;
    }

    public final List<JsonValue> asList() {
        return items();
    }

    /** The keys of an object in document order; empty for anything else. */
    public final List<String> keys() {
        Object v = this.value;
        if (v instanceof Map) {
            ArrayList<String> out = new ArrayList<>();
            for (Object k : ((Map) v).keySet()) {
                out.add(String.valueOf(k));
            }
            return out;
        }
        if (v instanceof JSONObject) {
            ArrayList<String> out = new ArrayList<>();
            java.util.Iterator<String> it = ((JSONObject) v).keys();
            while (it.hasNext()) {
                out.add(it.next());
            }
            return out;
        }
        return Collections.emptyList();
    }

    public final int size() {
        Object v = this.value;
        if (v instanceof List) {
            return ((List) v).size();
        }
        if (v instanceof Map) {
            return ((Map) v).size();
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).length();
        }
        if (v instanceof JSONObject) {
            return ((JSONObject) v).length();
        }
        return 0;
    }

    public final boolean has(String key) {
        Object v = this.value;
        if (v instanceof Map) {
            return ((Map) v).containsKey(key);
        }
        return v instanceof JSONObject && ((JSONObject) v).has(key);
    }

    public final boolean hasKey(String key) {
        return has(key);
    }

    public final boolean exists() {
        return this.value != null;
    }

    public final boolean isPresent() {
        return this.value != null;
    }

    public final boolean isNotNull() {
        return this.value != null;
    }

    public final boolean isNumber() {
        return this.value instanceof Number;
    }

    public final String asString(String def) {
        return this.value instanceof String ? (String) this.value : def;
    }

    public final String asStringOrNull() {
        return asString(null);
    }

    public final String stringOr(String def) {
        return asString(def);
    }

    public final double asDouble(double def) {
        return this.value instanceof Number ? ((Number) this.value).doubleValue() : def;
    }

    public final long asLong(long def) {
        return this.value instanceof Number ? ((Number) this.value).longValue() : def;
    }

    public final long longOr(long def) {
        return asLong(def);
    }

    public final boolean asBoolean(boolean def) {
        return this.value instanceof Boolean ? (Boolean) this.value : def;
    }

    /** True when get(key) read as a string (def when it is not one) equals expected. */
    public final boolean matches(String key, String def, String expected) {
        return get(key).asString(def).equals(expected);
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
