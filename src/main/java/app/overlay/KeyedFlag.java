/*
 * Immutable pair of a required string key and an enabled flag, built from the constructor's first
 * two arguments.
 */
package app.overlay;


import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class KeyedFlag {
    public final String key;
    public final boolean enabled;

    public KeyedFlag(String key, boolean enabled, java.util.List items) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.enabled = enabled;
    }
}
