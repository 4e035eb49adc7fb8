package app.overlay;

/**
 * Mode of the player state kept in PlayerUtil.mode.
 */
public enum PlayerMode {
    NONE
}
