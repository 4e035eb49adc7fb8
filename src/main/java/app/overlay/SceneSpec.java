package app.overlay;

import java.util.List;

/**
 * Immutable scene description: every field is final and is assigned only in the constructor.
 * colorRes and iconRes are boxed so they can be null, and layers keeps the list reference exactly
 * as passed.
 */
public final class SceneSpec {
    public final float offsetX, offsetY, duration;
    public final boolean visible, loop;
    public final String key, label, sceneKey, title;
    public final SceneAudio audio;

    public final List layers;
    public final Segment transition;
    public final Integer colorRes, iconRes;

    public final SceneAnimation animation;
    public final Easing easing;

    public SceneSpec(String key, String sceneKey, float offsetX, float offsetY,
                        List layers, Segment transition, float duration,
                        String label, String title, Integer colorRes,
                        Integer iconRes, SceneAnimation animation, Easing easing,
                        boolean visible, boolean loop, SceneAudio audio) {
        super();
        h.a_2.g(key, "key");
        h.a_2.g(sceneKey, "sceneKey");
        this.key = key;
        this.sceneKey = sceneKey;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.layers = layers;
        this.transition = transition;
        this.duration = duration;
        this.label = label;
        this.title = title;
        this.colorRes = colorRes;
        this.iconRes = iconRes;
        this.animation = animation;
        this.easing = easing;
        this.visible = visible;
        this.loop = loop;
        this.audio = audio;
    }

}
