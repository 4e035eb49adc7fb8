package app.overlay;

public final class WhitespaceSplitter {
    /**
     * Regex for runs of whitespace, created once and shared by every instance.
     */
    public static final kotlin.text.Regex WHITESPACE = new kotlin.text.Regex("\\s+");
    public final long timeoutMs = 2000;

    public WhitespaceSplitter(int i) {
    }
}
