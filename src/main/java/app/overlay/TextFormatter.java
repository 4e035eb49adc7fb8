package app.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The render context of one scene window: the language bundle, the scene time, the bound list and
 * driver, the copy and footer keys, the page and the current item. format() renders a value with a
 * pattern ("date", "time", "number", else the value as text) in the bundle's locale.
 */
public final class TextFormatter {
    public final LocalizedBundle bundle;
    public final long timeSeconds;
    public final String kindBinding;
    public final JsonValue driver;
    public String copyKey = "";
    public String footerText;
    public boolean lightBackground;
    public int page;
    public int pageCount = 1;
    public JsonValue item;

    public TextFormatter(LocalizedBundle bundle, long timeSeconds, String kindBinding, JsonValue driver) {
        this.bundle = bundle;
        this.timeSeconds = timeSeconds;
        this.kindBinding = kindBinding;
        this.driver = driver;
    }

    /** The items of the bundle list with this name; none for an unknown name. */
    public final List itemsFor(String name) {
        ArrayList items = new ArrayList();
        if (name != null && !name.isEmpty()) {
            for (Object item : new JsonValue(bundle.lists.get(name)).asList()) {
                items.add(item);
            }
        }
        return items;
    }

    public final String format(Object value, String pattern) {
        String text = value == null ? "" : String.valueOf(value);
        Locale locale = Locale.forLanguageTag(bundle.locale);
        boolean arabicDigits = "ar".equals(locale.getLanguage());
        if ("date".equals(pattern)) {
            return TextFormats.formatDate(text, locale, arabicDigits);
        }
        if ("time".equals(pattern)) {
            return TextFormats.formatDuration(text, arabicDigits);
        }
        if ("number".equals(pattern) && value instanceof Number) {
            return TextFormats.formatNumber(((Number) value).doubleValue(), locale, arabicDigits);
        }
        return text;
    }
}
