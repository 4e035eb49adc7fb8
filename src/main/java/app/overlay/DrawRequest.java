package app.overlay;

/**
 * Parameters of one OverlayLayer draw: which layers, the scene time, an optional per-item filter,
 * an optional text slide (selection) and whether the draw is the trailing text that glides in.
 */
public final class DrawRequest {
    public final RenderMode mode;
    public final float time;
    public final ItemFilter filter;
    public final SlideAnimation selection;
    public final boolean glide;

    public DrawRequest(RenderMode mode, float time, ItemFilter filter, SlideAnimation selection, boolean glide) {
        this.mode = mode;
        this.time = time;
        this.filter = filter;
        this.selection = selection;
        this.glide = glide;
    }
}
