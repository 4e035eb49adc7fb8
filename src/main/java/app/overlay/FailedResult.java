package app.overlay;

/**
 * Failure result with a reason; cacheable is stored as given.
 */
public final class FailedResult extends PlayerUtil {
    public final boolean cacheable;
    public final String reason;

    public FailedResult(String reason, boolean cacheable) {
        h.a_2.g(reason, "reason");
        this.reason = reason;
        this.cacheable = cacheable;
    }
}
