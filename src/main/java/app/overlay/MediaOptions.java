package app.overlay;

/**
 * Mutable options. The text fields start as empty strings, not null, and transitioning starts false.
 */
public final class MediaOptions {
    public float fadeOffset;
    public String fadeFromLanguage;
    public String tailLanguage;
    public float fadeWidth;
    public float tailOffset;
    public String previousLanguage = "";
    public String language = "";
    public boolean transitioning = false;
    public String nextLanguage = "";
}
