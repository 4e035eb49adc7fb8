package app.overlay;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * A provider or event sink handed to OverlayMenu (MainActivityTask3 implements it): invoke() gives
 * a value (base URL, token, back-press veto), invoke(type, meta) sends a telemetry event.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface ValueSource<R> extends Function0, Function2 {
    @Override
    R invoke();

    default R get() {
        return invoke();
    }

    default void report(Object type, Object meta) {
        invoke(type, meta);
    }

    default void save(Object type, Object meta) {
        invoke(type, meta);
    }

    default void log(Object type, Object meta) {
        invoke(type, meta);
    }
}
