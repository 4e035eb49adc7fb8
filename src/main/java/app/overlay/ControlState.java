package app.overlay;

/**
 * Result base of PlaybackController.checkRestartBudget: WhyFailure (hold, no step) or
 * FailureWithCause (recover at a scope). A PlayerUtil result like the other result states.
 */
public abstract class ControlState extends PlayerUtil {
}
