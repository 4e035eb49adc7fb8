package app.overlay;

/**
 * A PairResult carrying the name of a remote key ("up", "ok", "7", ...).
 */
public final class TextValue extends PairResult {
    public final String text;

    public TextValue(String text) {
        this.text = text;
    }
}
