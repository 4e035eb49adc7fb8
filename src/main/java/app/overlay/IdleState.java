package app.overlay;

/**
 * A single shared instance that carries no data.
 */
public final class IdleState extends PlayerUtil {
    public static final IdleState INSTANCE = new IdleState();
}
