/*
 * Four scope levels, declared from NONE through SURFACE and ACTIVITY to PROCESS.
 */
package app.overlay;

public enum ContextScope {
    NONE,
    SURFACE,
    ACTIVITY,
    PROCESS
}
