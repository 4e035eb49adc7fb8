package app.overlay;

/**
 * Content behind a ScenePlaylist: the package snapshot and what is looked up in it by key.
 * AssetStore, CopySource and TemplateProvider implement it.
 */
public interface DataSource {
    JsonValue getSnapshot();

    SlideConfig findScene(String sceneKey);

    ColorPalette findSlot(String paletteName);

    LocalizedBundle findTrack(String lang);

    String getLabel();

    String getVersion();
}
