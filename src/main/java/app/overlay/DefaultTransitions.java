/*
 * Single shared instance of a PlayerUtil subclass that also implements HealthResult.
 */
package app.overlay;

public final class DefaultTransitions extends PlayerUtil implements HealthResult {
    public static final DefaultTransitions INSTANCE = new DefaultTransitions();
}
