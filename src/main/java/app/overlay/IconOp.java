package app.overlay;

/**
 * One vector op of IconPainter: an ARGB colour, a stroke width (0 fills the path), round or butt
 * caps, and the SVG path string.
 */
public final class IconOp {
    public final long color;
    public final float width;
    public final boolean round;
    public final String path;

    public IconOp(long color, float width, boolean round, String path) {
        this.color = color;
        this.width = width;
        this.round = round;
        this.path = path;
    }
}
