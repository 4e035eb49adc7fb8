package app.overlay;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument callback handed to OverlayMenu (ActivityActions implements it): the action
 * result handler (report) and the screen-sleep scheduler (schedule).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface Logger extends Function1 {
    default void report(Object value) {
        invoke(value);
    }

    default void schedule(Object value) {
        invoke(value);
    }
}
