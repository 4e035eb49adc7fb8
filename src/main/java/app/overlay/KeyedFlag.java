package app.overlay;

import h.Intrinsics;

import java.util.ArrayList;

/**
 * Associates a key with an enabled flag.
 */
public final class KeyedFlag {
    public final String key;
    public final boolean enabled;

    public KeyedFlag(String key, boolean enabled, ArrayList items) {
        Intrinsics.g(key, "key");
        this.key = key;
        this.enabled = enabled;
    }
}
