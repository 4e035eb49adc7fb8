/*
 * Names three playback modes as enum constants, with no fields or behavior.
 */
package app.overlay;

public enum PlaybackMode2  {
    PLAY,
    WEB,
    INCOMPATIBLE,
}
