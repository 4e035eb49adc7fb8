package app.overlay;

/**
 * Checked exception; unlike InputException it is not final.
 */
public class StateException extends Exception {
    public StateException(String str) {
        super(str);
    }
}
