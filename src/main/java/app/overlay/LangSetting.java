package app.overlay;

/**
 * Immutable pair of a language and a scale.
 */
public final class LangSetting {
    public final String language;
    public final float scale;

    public LangSetting(String language, float scale) {
        h.a_2.g(language, "lang");
        this.language = language;
        this.scale = scale;
    }
}
