package app.overlay;

/**
 * A result wrapping one content value.
 */
public final class ContentHolder extends PairResult {
    public final kotlin.Pair<String, String> content;

    public ContentHolder(kotlin.Pair<String, String> content) {
        this.content = content;
    }
}
