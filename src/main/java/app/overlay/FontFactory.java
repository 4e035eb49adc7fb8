/*
 * Static one-line wrappers around Android font and surface constructors. They build a font style,
 * a font from an asset path, a font family and a custom-fallback typeface builder whose fallback
 * is the system sans-serif family, plus a SurfaceControl transaction. The five methods without
 * arguments have empty bodies and do nothing.
 */
package app.overlay;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.view.SurfaceControl;

public abstract class FontFactory {
    public static void noOp() {

    }

    public static void skip() {

    }

    public static void idle() {

    }

    public static void pass() {

    }

    public static void ignore() {

    }

    public static FontStyle newFontStyle(int weight, int slant) {
        return new FontStyle(weight, slant);
    }

    public static Font.Builder newFontBuilder(AssetManager assetManager, String str) {
        return new Font.Builder(assetManager, str);
    }

    /**
     * The string uses the CSS font-variation-settings form, a four-letter axis tag with a value,
     * applied when the font is built.
     */
    public static void setVariationSettings(Font.Builder builder, String str) {
        builder.setFontVariationSettings(str);
    }

    public static FontFamily.Builder newFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    public static Typeface.CustomFallbackBuilder newCustomFallbackBuilder(FontFamily fontFamily) {
        return new Typeface.CustomFallbackBuilder(fontFamily);
    }

    public static Typeface.CustomFallbackBuilder withSystemFallback(Typeface.CustomFallbackBuilder customFallbackBuilder) {
        return customFallbackBuilder.setSystemFallback("sans-serif");
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

}
