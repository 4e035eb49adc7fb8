package app.overlay;

import kotlin.jvm.functions.Function1;

/**
 * Gives a LayoutRenderer the sequenced renderer of its timeline slot in a language.
 */
public final class LangLookup implements Function1 {
    public final ScenePlaylist playlist;
    public final int index;

    public LangLookup(ScenePlaylist playlist, int index) {
        this.playlist = playlist;
        this.index = index;
    }

    @Override
    public final Object invoke(Object lang) {
        return this.playlist.getLayer((String) lang, this.index);
    }
}
