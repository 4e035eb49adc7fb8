package app.overlay;

/** A static shape of a group, flattened to its position and opacity relative to the group. */
public final class FlatShape {
    public final RoundedShapeDrawable shape;
    public final float posX;
    public final float posY;
    public final float scale;

    public FlatShape(RoundedShapeDrawable shape, float posX, float posY, float scale) {
        this.shape = shape;
        this.posX = posX;
        this.posY = posY;
        this.scale = scale;
    }
}
