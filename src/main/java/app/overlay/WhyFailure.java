package app.overlay;

/**
 * ControlState variant that carries a free-text reason.
 */
public final class WhyFailure extends ControlState {
    public final String reason;

    public WhyFailure(String why) {
        super();
        this.reason = why;
    }
}
