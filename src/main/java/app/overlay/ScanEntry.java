package app.overlay;

/**
 * An element ordered by SortComparator kind 0: higher score first.
 */
public final class ScanEntry {
    public final Float score;

    public ScanEntry(Float score) {
        this.score = score;
    }
}
