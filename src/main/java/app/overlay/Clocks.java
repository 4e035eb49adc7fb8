package app.overlay;

/**
 * Clock of PlayerHelper.requestWithRetry: now gives System.currentTimeMillis().
 */
public final class Clocks implements g.a_2 {
    public static final Clocks now = new Clocks();

    @Override
    public final Object a() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
