package app.overlay;

/**
 * Film content from a package set (PrimaryEntryHolder): the primary package is the snapshot that
 * ScenePlaylist plays (scenes, languages, canvas, defs, palettes, bundle); each language's
 * package gives that language's bundle. Media are kept under getLabel()/player/.
 */
public class TemplateProvider implements DataSource {
    public final PrimaryEntryHolder source;

    public TemplateProvider(PrimaryEntryHolder source) {
        this.source = source;
    }

    /** True for the premium empty catalogue, the one package that may list no scenes. */
    public final boolean hasEmptyCatalogue() {
        return getSnapshot().get("playlist").get("scenes").size() == 0;
    }

    @Override
    public final JsonValue getSnapshot() {
        return source.manifest().json;
    }

    @Override
    public final SlideConfig findScene(String sceneKey) {
        // "FRAME" is the frame drawn over every scene: the package's nvf.frame/1 object
        JsonValue def = "FRAME".equals(sceneKey) ? getSnapshot().get("frame") : getSnapshot().get("defs").get(sceneKey);
        return def.value instanceof java.util.Map ? new SlideConfig(def) : null;
    }

    @Override
    public final ColorPalette findSlot(String paletteName) {
        JsonValue palettes = getSnapshot().get("palettes");
        JsonValue palette = palettes.get(paletteName);
        if (!palette.exists()) {
            // an unknown name plays the package's first palette
            java.util.List<String> names = palettes.keys();
            palette = names.isEmpty() ? palette : palettes.get(names.get(0));
        }
        return AppUtils.parsePalette(palette, SceneRenderer.defaultPalette);
    }

    @Override
    public final LocalizedBundle findTrack(String lang) {
        PlaylistParser pkg = source.files.get(lang);
        return new LocalizedBundle(lang, (pkg != null ? pkg : source.manifest()).json);
    }

    @Override
    public String getLabel() {
        return "tpl/nvf";
    }

    @Override
    public final String getVersion() {
        return getSnapshot().get("palette").asStringOrNull();
    }
}
