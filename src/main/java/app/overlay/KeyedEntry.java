package app.overlay;

import h.Intrinsics;

/**
 * Pairs a key with its SceneRenderer payload.
 */
public final class KeyedEntry {
    public final String key;
    public final SceneRenderer payload;

    public KeyedEntry(String key, SceneRenderer payload) {
        Intrinsics.g(key, "key");
        this.key = key;
        this.payload = payload;
    }
}
