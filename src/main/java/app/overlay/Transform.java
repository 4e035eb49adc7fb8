package app.overlay;

/**
 * Mutable state of a scene-to-scene transition: the outgoing scene (alpha, scale, offsetX), the
 * incoming one (altAlpha, altScale, altOffsetX) and the effect values (progress, direction, wipe,
 * veil). depth, zoom, x and y are the base scales of the sequencer.
 */
public final class Transform {
    public float alpha;
    public float scale;
    public float offsetX;
    public float altAlpha;
    public float altScale;
    public float altOffsetX;
    public float progress;
    public float direction;
    public float wipe;
    public float veil;
    public float depth;
    public float zoom;
    public float x;
    public float y;
}
