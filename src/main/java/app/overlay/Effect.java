package app.overlay;

import android.graphics.DashPathEffect;

/** Stroke style of a shape, line or image border: colour, width, optional dash and round caps. */
public final class Effect {
    public final SlotWeight slot;
    public final float width;
    public final DashPathEffect dashEffect;
    public final boolean round;

    public Effect(SlotWeight slot, float width, DashPathEffect dashEffect, boolean round) {
        this.slot = slot;
        this.width = width;
        this.dashEffect = dashEffect;
        this.round = round;
    }
}
