package app.overlay;

/**
 * Render-health fault with a reason; processLevel asks for recovery at process scope at least.
 */
public final class FailedResult extends PlayerUtil implements HealthResult {
    public final boolean processLevel;
    public final String reason;

    public FailedResult(String reason, boolean processLevel) {
        h.a_2.g(reason, "reason");
        this.reason = reason;
        this.processLevel = processLevel;
    }
}
