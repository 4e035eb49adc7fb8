package app.overlay;

/**
 * The fade-out at the end of a scene's window (SlideConfig.outro), durationMs long.
 */
public final class Outro {
    public final float durationMs;

    public Outro(float durationMs) {
        this.durationMs = durationMs;
    }
}
