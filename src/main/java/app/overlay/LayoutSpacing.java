package app.overlay;

/** One window (page) of a scene: its index, page of pageCount, the items it shows and its duration. */
public final class LayoutSpacing {
    public final int index;
    public final int page;
    public final int pageCount;
    public final int itemStart;
    public final int itemCount;
    public final float durationMs;

    public LayoutSpacing(int index, int page, int pageCount, int itemStart, int itemCount, float durationMs) {
        this.index = index;
        this.page = page;
        this.pageCount = pageCount;
        this.itemStart = itemStart;
        this.itemCount = itemCount;
        this.durationMs = durationMs;
    }
}
