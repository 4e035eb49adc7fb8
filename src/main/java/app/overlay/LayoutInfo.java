package app.overlay;

/**
 * Mutable holder whose fields stay null or 0 until a caller assigns them.
 */
public final class LayoutInfo {
    public float scale;
    public Measure primary;
    public Measure secondary;
    public Measure tertiary;
    public TransitionMetrics background;
}
