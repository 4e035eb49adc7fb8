/*
 * Pairs a required string key with a SceneRenderer payload; only the key is null-checked.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;


public final class KeyedEntry {
    public final String key;
    public final SceneRenderer payload;

    public KeyedEntry(String key, SceneRenderer payload) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.payload = payload;
    }
}
