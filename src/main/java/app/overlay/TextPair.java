package app.overlay;

/**
 * Holds two strings as a fixed pair; neither is checked, so either may be null.
 */
public final class TextPair {
    public final String first;
    public final String second;

    public TextPair(String str, String str2) {
        this.first = str;
        this.second = str2;
    }
}
