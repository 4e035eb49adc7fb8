/*
 * Immutable value object for a box's position, pixel size and scale, compared and hashed field by
 * field so equal geometries compare and hash alike.
 */
package app.overlay;

/**
 * The raster area of a group filter: origin in layout units, size in pixels, and the scale between
 * the two.
 */
public final class BoxGeometry {
    public final int height;
    public final int width;
    public final float left;
    public final float scale;
    public final float top;

    public BoxGeometry(float left, float top, int width, int height, float scale) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /**
     * Floats are compared with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which
     * keeps equals consistent with Float.hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BoxGeometry)) {
            return false;
        }
        BoxGeometry box = (BoxGeometry) other;
        return Float.compare(this.left, box.left) == 0 && Float.compare(this.top, box.top) == 0 && this.width == box.width && this.height == box.height && Float.compare(this.scale, box.scale) == 0;
    }

    /**
     * Folds the five fields in constructor order, left first, multiplying the running total by 31
     * before each next field's hash is added.
     */
    @Override
    public final int hashCode() {
        return Float.hashCode(this.scale) + ((Integer.hashCode(this.height) + ((Integer.hashCode(this.width) + ((Float.hashCode(this.top) + (Float.hashCode(this.left) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "BoxGeometry(left=" + this.left + ", top=" + this.top + ", width=" + this.width + ", height=" + this.height + ", scale=" + this.scale + ")";
    }
}
