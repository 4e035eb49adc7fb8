package app.overlay;

/**
 * A single shared instance that carries no data.
 */
public final class StoppedState extends PlayerUtil {
    public static final StoppedState INSTANCE = new StoppedState();
}
