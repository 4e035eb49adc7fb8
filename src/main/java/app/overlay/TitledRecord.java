package app.overlay;

/** Thrown when the film store refuses its content: the cached package is blocked. */
public class TitledRecord extends RuntimeException {
    public TitledRecord(String message) {
        super(message);
    }
}
