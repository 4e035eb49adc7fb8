package app.overlay;

/**
 * The root companion's lease state (PlaybackLease.session): the occurrence id that holds the
 * lease ("" for none) and the connection generation. Callers lock on it.
 */
public final class LeaseSession {
    public volatile String entries = "";
    public volatile long generation;

    /** True when a lease is held and it is this id. */
    public boolean matches(String id) {
        return this.entries.length() != 0 && this.entries.equals(id);
    }
}
