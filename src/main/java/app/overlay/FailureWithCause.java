package app.overlay;

/**
 * ControlState variant that carries the scope (TraceScope) to recover at.
 */
public final class FailureWithCause extends ControlState {
    public final TraceScope level;

    public FailureWithCause(TraceScope level) {
        this.level = level;
    }
}
