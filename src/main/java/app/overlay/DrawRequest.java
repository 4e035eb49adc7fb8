package app.overlay;

/**
 * Parameters of one OverlayLayer draw: which layers, the scene time, an optional per-item filter,
 * an optional text slide and whether the draw is the trailing text selection.
 */
public final class DrawRequest {
    public final RenderMode mode;
    public final float time;
    public final ItemFilter filter;
    public final SlideAnimation glide;
    public final boolean selection;

    public DrawRequest(RenderMode mode, float time, ItemFilter filter, SlideAnimation glide, boolean selection) {
        this.mode = mode;
        this.time = time;
        this.filter = filter;
        this.glide = glide;
        this.selection = selection;
    }
}
