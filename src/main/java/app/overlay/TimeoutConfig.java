package app.overlay;

/**
 * Fixed limits: grace 2 minutes, maximum age 30 minutes, timeout 4 minutes.
 */
public final class TimeoutConfig {
    public final long graceMs = 120000;
    public final long maxAgeMs = 1800000;
    public final int maxCount = 6;
    public final int minCount = 3;
    public final long timeoutMs = 240000;
}
