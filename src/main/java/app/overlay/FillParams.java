package app.overlay;

/** Drop shadow of a shape layer: offset, blur spread and colour. */
public final class FillParams {
    public final float offsetX;
    public final float offsetY;
    public final float spread;
    public final SlotWeight color;

    public FillParams(float offsetX, float offsetY, float spread, SlotWeight color) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.spread = spread;
        this.color = color;
    }
}
