package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable pair of a language and a scale.
 */
public final class LangSetting {
    public final String language;
    public final float scale;

    public LangSetting(String language, float scale) {
        Intrinsics.checkNotNullParameter(language, "lang");
        this.language = language;
        this.scale = scale;
    }
}
