package app.overlay;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a fixed "now" (intent extra or package field) as local wall-clock seconds, the unit of
 * ScenePlaylist.startTimeSec: "2024-05-01T10:30:00", "2024-05-01 10:30" or a plain number of
 * seconds. Anything else gives null.
 */
public final class TimeParser {
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public static Long parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.matches("\\d+")) {
            return Long.valueOf(s);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            // The wall-clock value is kept as it reads, so it is parsed as UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date.getTime() / 1000L;
            }
        }
        return null;
    }
}
