package app.overlay;

/**
 * Result of a render-health check: DefaultTransitions.INSTANCE (healthy) or a FailedResult.
 */
public interface HealthResult {
}
