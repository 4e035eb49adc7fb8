/*
 * Immutable rectangle given by its four edge coordinates, with value equality; DEFAULT_BOX spans
 * 1920 by 1080 from the origin.
 */
package app.overlay;

public final class FiBox {
    public static final FiBox DEFAULT_BOX = new FiBox(0.0f, 0.0f, 1920.0f, 1080.0f);
    public final float bottom;
    public final float left;
    public final float right;
    public final float top;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FiBox)) {
            return false;
        }
        FiBox fiBox = (FiBox) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode, so equal boxes also hash alike.
        return Float.compare(this.left, fiBox.left) == 0 && Float.compare(this.top, fiBox.top) == 0 && Float.compare(this.right, fiBox.right) == 0 && Float.compare(this.bottom, fiBox.bottom) == 0;
    }

    @Override
    public final int hashCode() {
        return (((((Float.hashCode(this.left) * 31) + Float.hashCode(this.top)) * 31) + Float.hashCode(this.right)) * 31) + Float.hashCode(this.bottom);
    }

    @Override
    public final String toString() {
        return "FiBox(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }

    /**
     * Edges are stored as given, with no check on their order.
     */
    public FiBox(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
