package app.overlay;

/** Slice parameters of a ClippedImage: the decoded source height the slices are cut from. */
public final class SliceSpec {
    public final int sliceY;

    public SliceSpec(int sliceY) {
        this.sliceY = sliceY;
    }
}
