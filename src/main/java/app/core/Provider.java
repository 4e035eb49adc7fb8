package app.core;

import kotlin.Lazy;

/** A kotlin.Lazy read through get(). */
public final class Provider {
    private final Lazy<?> lazy;

    public Provider(Lazy<?> lazy) {
        this.lazy = lazy;
    }

    public Object get() {
        return lazy.getValue();
    }
}
