package app.overlay;

/**
 * Gives scene parts access to layers, palette, metrics and window settings.
 */
public interface RenderHost {
    TypefaceFactory getSurface();

    SceneRenderer getLayer(int index);

    ColorPalette getPalette();

    ImageCache getAnimator();

    float getScale(int index);

    void setSize(int width, int height);

    void setTitle(String title);

    void setAlpha(int alpha);

    int getMetric(int index);

    int getCount();

    SceneRenderer getLayerAt(int index);

    String getLabel(int index);
}
