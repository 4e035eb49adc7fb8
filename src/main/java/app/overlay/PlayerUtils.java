package app.overlay;

import java.util.ArrayList;
import java.util.List;

/** Small shared state and parsers of the player. */
public final class PlayerUtils {
    /** Set while UpdateNoticeActivity is showing; cleared when it leaves. */
    public static volatile boolean updateNoticeShown;

    private PlayerUtils() {
    }

    /**
     * Frame present times (ns) from `dumpsys SurfaceFlinger --latency` output. The first line is
     * the refresh period; each later line is "desired actual ready". Frames not yet presented (0
     * or Long.MAX_VALUE) are skipped; the list keeps the output's order, oldest first.
     */
    public static List<Long> parseLatency(String output) {
        List<Long> frames = new ArrayList<>();
        String[] lines = output.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String[] parts = lines[i].trim().split("\\s+");
            if (parts.length < 3) continue;
            try {
                long actual = Long.parseLong(parts[1]);
                if (actual != 0L && actual != Long.MAX_VALUE) frames.add(actual);
            } catch (NumberFormatException ignored) {
            }
        }
        return frames;
    }
}
