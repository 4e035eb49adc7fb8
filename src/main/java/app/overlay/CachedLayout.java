package app.overlay;

import java.util.List;

/** Bounds and flattened shapes of a filter group whose children can be cached as one bitmap. */
public final class CachedLayout {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final boolean halfScale;
    public final List shapes;

    public CachedLayout(float left, float top, float right, float bottom, boolean halfScale, List shapes) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.halfScale = halfScale;
        this.shapes = shapes;
    }
}
