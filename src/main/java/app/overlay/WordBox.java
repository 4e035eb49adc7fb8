package app.overlay;

/** Box of one word in a text layout, for the per-word reveal of LyricsRenderer. */
public final class WordBox {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final boolean afterSpanStart;
    public final float height;

    public WordBox(float left, float top, float right, float bottom, boolean afterSpanStart, float height) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.afterSpanStart = afterSpanStart;
        this.height = height;
    }
}
