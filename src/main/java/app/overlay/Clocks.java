package app.overlay;

import kotlin.jvm.functions.Function0;

/**
 * Clock of PlayerHelper.requestWithRetry: now gives System.currentTimeMillis().
 */
public final class Clocks implements Function0 {
    public static final Clocks now = new Clocks();

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
