package app.overlay;

/**
 * A callback that takes one value. PendingCallback hands its pending value to one through b(),
 * which runs the implementor's invoke(value).
 */
public interface ValueHandler extends g.b_2 {
    @Override
    default Object b(Object value) {
        return invoke(value);
    }
}
