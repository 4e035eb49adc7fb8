/*
 * Lists ten startup steps; their declaration order fixes the ordinal values.
 */
package app.overlay;

public enum StartupStep {
    START,
    NET,
    CONN,
    SWITCH,
    RESTART,
    REBOOT,
    UPDATE,
    TURN,
    CHECK,
    TV
}
