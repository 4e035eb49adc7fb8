package app.overlay;

/** Premium content without the reference contract this player knows. */
public final class IncompatibleReferenceException extends IncompatibleException {
    public IncompatibleReferenceException(String message) {
        super(message);
    }
}
