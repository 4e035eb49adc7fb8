package app.overlay;

/**
 * ControlState variant that carries a FailureCause.
 */
public final class FailureWithCause extends ControlState {
    public final FailureCause cause;

    public FailureWithCause(FailureCause cause) {
        this.cause = cause;
    }
}
