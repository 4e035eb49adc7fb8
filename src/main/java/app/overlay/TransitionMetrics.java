package app.overlay;

/**
 * Timing of a scene's incoming transition, centred on the scene's start. With a 900 ms spec and
 * a 350 ms scene lead the transition runs from start - 450 to start + 450, and the incoming scene
 * shows from 350 ms into it. A type "none" (0 ms) gives a baseSize of 0: no transition.
 */
public final class TransitionMetrics {
    public final TransitionSpec spec;
    public final float durationMs;
    public final float baseSize;
    public final float size;
    public final float half;
    public final float quarter;
    /**
     * Where the outgoing scene's items start to leave.
     */
    public final float gap;
    /**
     * Where the incoming scene starts to show, and its share of the time shift.
     */
    public final float offsetMs;
    public final float offset;
    public final float leadMs;
    public final float shiftMs;

    public TransitionMetrics(TransitionSpec spec, float leadInMs) {
        this.spec = spec;
        float d = Math.max(spec.durationMs, 0.0F);
        this.durationMs = d;
        this.baseSize = d;
        this.size = d;
        this.half = d / 2.0F;
        this.quarter = d / 4.0F;
        Float exit = spec.exitMs;
        this.gap = exit != null ? Math.min(Math.max(d - exit, 0.0F), d) : 0.0F;
        this.offsetMs = Math.min(Math.max(leadInMs, 0.0F), this.half);
        // Scene-local time 0 falls where the incoming scene starts to show.
        this.offset = this.quarter - this.offsetMs;
        this.leadMs = this.half;
        this.shiftMs = -this.offsetMs;
    }
}
