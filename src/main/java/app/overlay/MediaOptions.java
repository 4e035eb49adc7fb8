package app.overlay;

/**
 * Mutable options. The text fields start as empty strings, not null, and enabled starts false.
 */
public final class MediaOptions {
    public float alpha;
    public String hint;
    public String label;
    public float scaleFrom;
    public float scaleTo;
    public String subtitle = "";
    public String title = "";
    public boolean enabled = false;
    public String note = "";
}
