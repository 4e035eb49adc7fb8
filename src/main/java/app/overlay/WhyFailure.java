/*
 * ControlState variant that carries the failure reason as text.
 */
package app.overlay;

public final class WhyFailure extends ControlState {
    public final String why;

    public WhyFailure(String why) {
        super();
        this.why = why;
    }
}
