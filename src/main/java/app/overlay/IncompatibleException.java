package app.overlay;

/** A package this player cannot play; the start mode becomes INCOMPATIBLE. */
public class IncompatibleException extends RuntimeException {
    public IncompatibleException(String message) {
        super(message);
    }
}
