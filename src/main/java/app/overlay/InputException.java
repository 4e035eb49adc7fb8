package app.overlay;

/**
 * Checked exception; callers must catch or declare it.
 */
public final class InputException extends Exception {
    public InputException(String message) {
        super(message);
        h.a_2.g(message, "message");
    }
}
