package app.overlay;

/**
 * A colour by palette slot name (or a "#rrggbb" literal) with a weight that scales its alpha, as
 * written "slot@weight" in the content.
 */
public final class SlotWeight {
    public final String slot;
    public final float weight;

    public SlotWeight(String slot, float weight) {
        this.slot = slot;
        this.weight = weight;
    }

    /** The ARGB colour of the slot in this palette, at weight times alpha. */
    public final int computeSlotIndex(ColorPalette palette, float alpha) {
        return palette.color(this.slot, this.weight * alpha);
    }
}
