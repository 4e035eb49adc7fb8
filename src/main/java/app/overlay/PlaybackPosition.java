package app.overlay;

/**
 * Mutable pair of a position in milliseconds and an index, both starting at 0.
 */
public final class PlaybackPosition {
    public long positionMs;
    public int index;
}
