package app.overlay;

/**
 * Declaration order fixes ordinal(): SURFACE is 0, ACTIVITY is 1 and PROCESS is 2.
 */
public enum TraceScope {
    SURFACE,
    ACTIVITY,
    PROCESS;

    private TraceScope() {
    }
}
