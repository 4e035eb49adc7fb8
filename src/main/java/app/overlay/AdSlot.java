package app.overlay;

/**
 * The open ad slot of a scene, from its opening at a scene change to its report: the item, the
 * film time it opened at, its uid, its length and the wall time it opened. status becomes
 * "failed" when the video overlay fails.
 */
public final class AdSlot {
    public final PlaybackItem item;
    public final float startMs;
    public final String uid;
    public final float slotMs;
    public final long at;
    public String status = "completed";

    public AdSlot(PlaybackItem item, float startMs, String uid, float slotMs, long at) {
        this.item = item;
        this.startMs = startMs;
        this.uid = uid;
        this.slotMs = slotMs;
        this.at = at;
    }
}
