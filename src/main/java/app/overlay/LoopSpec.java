package app.overlay;

/**
 * A layer's loop motion (AppUtils.parseAnimation): "kenburns" zooms from startScale to endScale and
 * pans back from panX/panY over durationOverride (or the window); other kinds pulse every period by
 * amplitude ("glow_pulse" dims, others scale).
 */
public final class LoopSpec {
    public final String kind;
    public final float period;
    public final float amplitude;
    public final float startScale;
    public final float endScale;
    public final float panX;
    public final float panY;
    public final float durationOverride;

    public LoopSpec(String kind, float period, float amplitude, float startScale, float endScale, float panX, float panY, float durationOverride) {
        this.kind = kind;
        this.period = period;
        this.amplitude = amplitude;
        this.startScale = startScale;
        this.endScale = endScale;
        this.panX = panX;
        this.panY = panY;
        this.durationOverride = durationOverride;
    }
}
