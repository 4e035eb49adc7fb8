package app.overlay;

/** One ring of a "rings" layout: centre, item size and how many items it holds. */
public final class RingSpec {
    public final float x;
    public final float y;
    public final float itemWidth;
    public final float itemHeight;
    public final int capacity;

    public RingSpec(float x, float y, float itemWidth, float itemHeight, int capacity) {
        this.x = x;
        this.y = y;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.capacity = capacity;
    }
}
