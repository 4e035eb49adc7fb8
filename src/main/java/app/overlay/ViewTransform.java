package app.overlay;

/**
 * Scales default to 1 and offsets to 0, so a fresh instance is the identity.
 */
public final class ViewTransform {
    public float scaleY = 1.0f;
    public float offsetX;
    public float offsetY;
    public boolean enabled;
    public float scaleX = 1.0f;
}
