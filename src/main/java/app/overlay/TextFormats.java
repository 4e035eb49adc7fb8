package app.overlay;

import java.util.Locale;
import java.util.regex.Matcher;

import kotlin.ranges.RangesKt;
import java.util.regex.Pattern;

public abstract class TextFormats {
    // Phone-like digit runs, temperatures and e-mail-like tokens.
    public static final Pattern linkPattern;

    static {
        linkPattern = Pattern.compile("\\+?\\d[\\d \u00a0().\\-]{4,}\\d|[-+]?\\d+(?:[.,]\\d+)?\\s?\u00b0\\s?[CF]?|[\\w.+\\-]*@[\\w.\\-]+");
    }

    public static String formatDate(String str, Locale locale, boolean z) {
        // A null result means the string did not parse, and an empty string is returned.
        java.lang.Long parsed = AppUtils.parseDateTime(str);
        if (parsed == null) {
            return "";
        }
        java.lang.Long valueVal = parsed.longValue();
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), locale);
        // The parsed value is in seconds, hence the factor of 1000.
        calendar.setTimeInMillis(valueVal * 1000L);
        // Style 2 is DateFormat.MEDIUM. Both the calendar and the format use UTC, so the date does
        // not shift with the device's time zone.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(2, locale);
        java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);
        String formatted = dateFormat.format(calendar.getTime());
        return toArabicDigits(formatted, z);
    }

    // When z is set, replaces ASCII digits with Arabic-Indic digits.
    public static String toArabicDigits(String str, boolean z) {
        if (!z) {
            return str;
        }
        int capacity = str.length();
        StringBuilder sb = new StringBuilder(capacity);
        int idx = 0;
        int len = str.length();
        for (; idx < len; idx++) {
            int c = str.charAt(idx);
            // Adding 1584 to '0'..'9' (48..57) gives U+0660..U+0669. For example, '5' (53) becomes
            // U+0665. All other characters pass through unchanged.
            if (c >= 48 && c < 58) {
                c += 1584;
                c = (char) c;
            }
            sb.append((char) c);
        }
        String result = sb.toString();
        return result;
    }

    public static void configureSymbols(java.text.DecimalFormatSymbols decimalFormatSymbols, java.util.Locale locale) {
        // An ASCII zero keeps the digits convertible by toArabicDigits. No-break and narrow
        // no-break groupings become a plain space, and any other non-ASCII separator falls back to
        // ',' or '.'.
        decimalFormatSymbols.setZeroDigit('0');
        if (decimalFormatSymbols.getGroupingSeparator() != '\u00a0' && decimalFormatSymbols.getGroupingSeparator() != '\u202f') {
            if (decimalFormatSymbols.getGroupingSeparator() > '\u007f') {
                decimalFormatSymbols.setGroupingSeparator(',');
            }
        } else {
            decimalFormatSymbols.setGroupingSeparator(' ');
        }
        if (decimalFormatSymbols.getDecimalSeparator() > '\u007f') {
            decimalFormatSymbols.setDecimalSeparator('.');
        }
        // Arabic always gets '.' and ' ', overriding the fallbacks above.
        if (locale.getLanguage().equals("ar")) {
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(' ');
        }
    }

    public static String formatNumber(double d, Locale locale, boolean z) {
        java.text.DecimalFormatSymbols instance = java.text.DecimalFormatSymbols.getInstance(locale);
        configureSymbols(instance, locale);
        java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat("#,##0", instance);
        // Rounds to the nearest whole number and prints no decimals. For example, 1234.5 in an
        // English locale gives "1,235".
        String formatted = decimalFormat.format(Math.round(d));
        return toArabicDigits(formatted, z);
    }

    // Wraps every match of linkPattern in left-to-right isolate marks.
    public static String wrapBidi(String str) {
        Matcher match = linkPattern.matcher(str);
        int searchPos = 0;
        // With no match, the input is returned unchanged.
        if (!match.find()) {
            return str.toString();
        }
        int length = str.length();
        java.lang.StringBuilder sb = new java.lang.StringBuilder(length);
        do {
            sb.append(str, searchPos, RangesKt.until(match.start(), match.end()).getFirst());
            String matchText = match.group();
            // U+2066 opens a left-to-right isolate and U+2069 closes it, so numbers keep their
            // order inside right-to-left text.
            String prefix = "\u2066";
            String suffix = "\u2069";
            sb.append((java.lang.CharSequence) (prefix + matchText + suffix));
            int lastIndex = RangesKt.until(match.start(), match.end()).getLast();
            int emptyStep = 1;
            searchPos = lastIndex + 1;
            int matchEnd = match.end();
            // An empty match moves the next search on by one character, so find() cannot stop at
            // the same position forever.
            if (match.end() != match.start()) {
                emptyStep = 0;
            }
            int nextStart = matchEnd + emptyStep;
            int inputLength = str.length();
            match = null;
            if (nextStart <= inputLength) {
                Matcher innerMatcher = linkPattern.matcher(str);
                if (innerMatcher.find(nextStart)) {
                    match = innerMatcher;
                }
            }
        } while (searchPos < length && match != null);
        // Copies the text that follows the last match.
        if (searchPos < length) {
            sb.append(str, searchPos, length);
        }
        String result = sb.toString();
        return result;
    }

    public static String formatDuration(String str, boolean z) {
        java.lang.Long parsed = AppUtils.parseDateTime(str);
        long epochSeconds;
        if (parsed != null) {
            epochSeconds = parsed;
        } else {
            java.lang.Long timeOfDay = AppUtils.parseTimeOfDay(str);
            if (timeOfDay == null) {
                return "";
            }
            epochSeconds = timeOfDay;
        }
        java.lang.Object[] args = new java.lang.Object[2];
        // floorMod keeps the result in 0..86399 even for negative input, and seconds are dropped.
        // For example, 3725 gives "01:02" and -60 gives "23:59".
        long seconds = Math.floorMod(epochSeconds, 86400L);
        long hourSeconds = 3600;
        args[0] = seconds / hourSeconds;
        args[1] = seconds % hourSeconds / 60;
        String formatted = java.lang.String.format("%02d:%02d", java.util.Arrays.copyOf(args, 2));
        return toArabicDigits(formatted, z);
    }
}
