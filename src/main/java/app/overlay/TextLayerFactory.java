package app.overlay;

import java.util.List;
import kotlin.jvm.functions.Function1;

/**
 * Timed lines of a LyricsRenderer: for a whole second of the scene, the style of the line that
 * started last at or before it, or null before the first line.
 */
public final class TextLayerFactory implements Function1 {
    public final long[] startSeconds;
    public final List<SubtitleStyle> lines;

    public TextLayerFactory(long[] startSeconds, List<SubtitleStyle> lines) {
        this.startSeconds = startSeconds;
        this.lines = lines;
    }

    @Override
    public final Object invoke(Object second) {
        long now = ((Number) second).longValue();
        SubtitleStyle current = null;
        for (int i = 0; i < startSeconds.length && i < lines.size(); i++) {
            if (startSeconds[i] <= now) {
                current = lines.get(i);
            }
        }
        return current;
    }
}
