package app.overlay;

import java.util.Locale;

/**
 * Text style of an AutoSizeTextLayout / LyricsRenderer. The fields are read by those classes as
 * follows: width is the starting font size and textSize the smallest one, positionX the box width
 * and positionY its height, color the line cap (0 for none), fadeOut keeps the size and only cuts
 * lines, shadowY the first baseline at the starting size, italic right-to-left direction, bold
 * upper-case, underline Arabic script, rtl italic glyphs, maxLines the font weight, outlineWidth
 * the 'wdth' axis, shadowX the 'opsz' axis, shadow a suffix text, fadeIn linear text, visible
 * widening to the longest word, ellipsize keeping room for the longest word.
 */
public final class SubtitleStyle {
    public String text = "";
    public String role = "sans";
    public float width;
    public float textSize;
    public float positionX;
    public float positionY;
    public int color;
    public int maxLines = 400;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public boolean rtl;
    public boolean wrap = true;
    public boolean ellipsize;
    public boolean fadeIn;
    public boolean fadeOut;
    public boolean visible;
    public String align = "start";
    public String valign = "top";
    public float letterSpacing;
    public float lineSpacing;
    public Locale locale = Locale.ROOT;
    public LabeledText shadow;
    public Float shadowX;
    public Float shadowY;
    public Float outlineWidth;
}
