package app.overlay;

/**
 * The open showcase slot of a scene (partner campaigns from the scene's fi_report), from its
 * opening at a scene change to its report.
 */
public final class ShowcaseSlot {
    public final PendingCallback showcase;
    public final float startMs;
    public final String uid;
    public final float slotMs;
    public final long at;

    public ShowcaseSlot(PendingCallback showcase, float startMs, String uid, float slotMs, long at) {
        this.showcase = showcase;
        this.startMs = startMs;
        this.uid = uid;
        this.slotMs = slotMs;
        this.at = at;
    }
}
