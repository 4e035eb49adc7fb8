/*
 * Immutable integer rectangle made of a left/top corner plus a width and height. Two boxes are
 * equal when all four numbers match, and the hash is built from the same four fields so that it
 * agrees with equals.
 */
package app.overlay;

public final class Box {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public Box(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Box)) return false;
        Box box = (Box)other;
        if (this.left != box.left) return false;
        if (this.top != box.top) return false;
        if (this.width != box.width) return false;
        return this.height == box.height;
    }

    @Override
    public final int hashCode() {
        // The hash chains each field through a multiply by 31 and then adds the next field. For
        // example, Box(1,2,3,4) gives 31, then (2+31)*31=1023, then (3+1023)*31=31806, and finally
        // 4+31806=31810.
        int left = Integer.hashCode(this.left) * 31;
        int top = (Integer.hashCode(this.top) + left) * 31;
        int width = (Integer.hashCode(this.width) + top) * 31;
        return Integer.hashCode(this.height) + width;
    }

    @Override
    public final String toString() {
        return "Box(l=" + this.left + ", t=" + this.top + ", w=" + this.width + ", h=" + this.height + ")";
    }
}
