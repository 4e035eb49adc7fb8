package app.overlay;

public final class ViewState {
    public boolean visible = true;
    public float translateY;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float alpha = 1.0f;
    public int layer = -1;
    public float zoom = 1.0f;
    public float translateX;

    /**
     * Restores every field to its declared default, including layer -1 and visible true, so a
     * reset state equals a new one.
     */
    public final void reset() {
        this.translateX = 0.0f;
        this.translateY = 0.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.alpha = 1.0f;
        this.layer = -1;
        this.zoom = 1.0f;
        this.visible = true;
    }
}
