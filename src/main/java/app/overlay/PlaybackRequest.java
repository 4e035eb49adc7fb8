package app.overlay;

/**
 * One step of a ScenePlaylist: a scene (plKey, sceneKey) in one language for ratio ms, with its
 * params, the show_frame / show_queue flags (hideOverlay, hideQueue) and its info label.
 */
public final class PlaybackRequest {
    public final String plKey;
    public final String sceneKey;
    public final String lang;
    public final JsonValue params;
    public final float ratio;
    public final boolean hideOverlay;
    public final boolean hideQueue;
    public final TitledLabel overlayData;

    public PlaybackRequest(String plKey, String sceneKey, String lang, JsonValue params, float ratio,
            boolean hideOverlay, boolean hideQueue, TitledLabel overlayData) {
        this.plKey = plKey;
        this.sceneKey = sceneKey;
        this.lang = lang;
        this.params = params;
        this.ratio = ratio;
        this.hideOverlay = hideOverlay;
        this.hideQueue = hideQueue;
        this.overlayData = overlayData;
    }
}
