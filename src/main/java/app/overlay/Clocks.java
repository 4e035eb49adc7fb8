package app.overlay;

/**
 * Clock of PlayerHelper.requestWithRetry: now gives System.currentTimeMillis().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Clocks implements ValueSource {
    public static final Clocks now = new Clocks();

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }

    @Override
    public final Object invoke(Object type, Object meta) {
        return invoke();
    }
}
