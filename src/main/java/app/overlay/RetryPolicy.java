package app.overlay;

/**
 * Fixed limits: 6 s initial delay, 2 min maximum delay, 4 attempts.
 */
public final class RetryPolicy {
    public final long initialDelayMs = 6000;
    public final long maxDelayMs = 120000;
    public final int maxAttempts = 4;
}
