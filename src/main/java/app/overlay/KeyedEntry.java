package app.overlay;

import h.a_2;

/**
 * Pairs a key with its SceneRenderer payload.
 */
public final class KeyedEntry {
    public final String key;
    public final SceneRenderer payload;

    public KeyedEntry(String key, SceneRenderer payload) {
        a_2.g(key, "key");
        this.key = key;
        this.payload = payload;
    }
}
