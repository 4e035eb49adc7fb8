package app.overlay;

import kotlin.jvm.functions.Function0;

/**
 * The fields are volatile so that writes on one thread are seen by others. callback starts as
 * NULL_SOURCE, not null.
 */
public abstract class AppHooks {
    public static volatile CacheStats sink;
    public static volatile Function0 callback = TimeSource.NULL_SOURCE;
}
