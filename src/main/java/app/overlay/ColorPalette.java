package app.overlay;

import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;


public final class ColorPalette {
    public static final List<String> SLOT_NAMES = CollectionsKt.listOf(new String[]{"bg", "bg2", "surface", "surface2", "ink", "ink_muted", "accent", "accent2", "highlight", "line", "ok", "warn", "display"});
    public final Map<String, Integer> colors;

    public ColorPalette(Map<String, Integer> colors) {
        this.colors = colors;
    }

    public static int resolveOpaque(ColorPalette palette, String slot) {
        return palette.color(slot, 1.0f);
    }

    public final int color(String slot, float f) {
        // Literal colors start with '#'; magenta marks an unknown color.
        if (slot.startsWith("#")) {
            Integer parsed = AppUtils.parseColor(slot);
            // A literal that fails to parse also falls back to magenta.
            return AppUtils.withAlpha(parsed != null ? parsed.intValue() : -65281, f);
        }
        Integer num = this.colors.get(slot);
        if (num == null) {
            if (slot.equals("display")) {
                // A missing "display" slot falls back to "ink".
                num = this.colors.get("ink");
            }
            if (num == null) {
                return AppUtils.withAlpha(-65281, f);
            }
        }
        int intValue = num.intValue();
        // Near-full alpha returns the stored color unchanged, keeping its own alpha.
        return f >= 0.999f ? intValue : AppUtils.withAlpha(intValue, f);
    }

    public final boolean isDark() {
        return !isLightBackground();
    }

    public final boolean isLightBackground() {
        Integer num = this.colors.get("bg");
        boolean light = false;
        if (num != null) {
            int intValue = num.intValue();
            // Relative luminance of the background color.
            if ((intValue & 255) * 0.0722f + (((intValue >> 8) & 255) * 0.7152f + ((intValue >> 16) & 255) * 0.2126f) > 140.0f) {
                light = true;
            }
        }
        return light;
    }
}
