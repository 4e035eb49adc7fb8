/*
 * Immutable value holding a blur radius in pixels, a brightness value and a clipRoi flag, with
 * value-based equality, hashing and a readable string form.
 */
package app.overlay;

public final class Filter {
    public final float blurPx;
    public final float brightness;
    public final boolean clipRoi;

    /**
     * The filterPx argument is stored as blurPx.
     */
    public Filter(float filterPx, float brightness, boolean clipRoi) {
        this.blurPx = filterPx;
        this.brightness = brightness;
        this.clipRoi = clipRoi;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Filter)) {
            return false;
        }
        Filter filter = (Filter)other;
        // Float.compare is used instead of == so that NaN equals itself and 0.0f differs from
        // -0.0f, which keeps equals consistent with Float.hashCode in hashCode.
        if (Float.compare(this.blurPx, filter.blurPx) != 0) {
            return false;
        }
        if (Float.compare(this.brightness, filter.brightness) != 0) {
            return false;
        }
        return this.clipRoi == filter.clipRoi;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.clipRoi) + ((Float.hashCode(this.brightness) + (Float.hashCode(this.blurPx) * 31)) * 31);
    }

    public final String toString() {
        return "Filter(blurPx=" + this.blurPx + ", brightness=" + this.brightness + ", clipRoi=" + this.clipRoi + ")";
    }
}
