package app.overlay;

/** One cell of PlayerUtil.gridCells: its centre, size and row. */
public final class LayoutRect {
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;
    public final int row;

    public LayoutRect(float centerX, float centerY, float width, float height, int row) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.row = row;
    }
}
