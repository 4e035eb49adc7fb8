package app.overlay;

/**
 * A result wrapping one content value.
 */
public final class ContentHolder extends PairResult {
    public final l.e_2 content;

    public ContentHolder(l.e_2 content) {
        this.content = content;
    }
}
