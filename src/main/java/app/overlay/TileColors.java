package app.overlay;

/**
 * Colors of a call tile (QueueBoardRenderer.buildColors). A null fill draws the plain card.
 */
public final class TileColors {
    public final Integer fill;
    public final int stroke;
    public final int ink;
    public final int muted;
    public final int label;
    public final int accent;
    public final int line;

    public TileColors(Integer fill, int stroke, int ink, int muted, int label, int accent, int line) {
        this.fill = fill;
        this.stroke = stroke;
        this.ink = ink;
        this.muted = muted;
        this.label = label;
        this.accent = accent;
        this.line = line;
    }
}
