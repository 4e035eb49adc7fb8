package app.overlay;

/**
 * A PairResult that carries only an occurrence string.
 */
public final class OccurrenceRef extends PairResult {
    public final String occurrence;

    public OccurrenceRef(String occurrence) {
        this.occurrence = occurrence;
    }
}
