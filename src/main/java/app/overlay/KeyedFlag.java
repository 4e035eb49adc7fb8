package app.overlay;

import h.a_2;

import java.util.ArrayList;

/**
 * Associates a key with an enabled flag.
 */
public final class KeyedFlag {
    public final String key;
    public final boolean enabled;

    public KeyedFlag(String key, boolean enabled, java.util.List items) {
        a_2.g(key, "key");
        this.key = key;
        this.enabled = enabled;
    }
}
