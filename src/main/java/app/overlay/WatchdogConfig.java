package app.overlay;

/**
 * Fixed millisecond limits, such as pollMs 15000, which is 15 seconds.
 */
public final class WatchdogConfig {
    public final long graceMs = 20000;
    public final int maxMisses = 3;
    public final int maxRestarts = 2;
    public final long pollMs = 15000;
    public final long staleMs = 45000;
    public final long restartWindowMs = 90000;
    public final long warnMs = 40000;
}
