package app.overlay;

public final class WhitespaceSplitter {
    /**
     * Regex for runs of whitespace, created once and shared by every instance.
     */
    public static final h.f_2 WHITESPACE = new h.f_2("\\s+");
    public final long timeoutMs = 2000;

    public WhitespaceSplitter(int i) {
    }
}
