package app.overlay;

/** Result of a package fetch that parsed and saved a new package. */
public final class SessionState extends PlayerUtil {
    public final PlaylistParser parser;

    public SessionState(PlaylistParser parser) {
        this.parser = parser;
    }
}
