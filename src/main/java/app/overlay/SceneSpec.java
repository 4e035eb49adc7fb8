/*
 * Immutable value object describing one scene, which its constructor fills in one step and its
 * final fields then expose unchanged. Only key and sceneKey are null-checked; the other reference
 * fields, including the boxed color and icon ids, may be null.
 */
package app.overlay;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class SceneSpec {
    public final float offsetX, offsetY, duration;
    public final boolean visible, loop;
    public final String key, label, sceneKey, title;
    public final TitledLabel audio;

    public final List layers;
    public final TransitionMetrics transition;
    /**
     * Boxed Integers, so the absence of a resource can be represented by null.
     */
    public final Integer colorRes, iconRes;

    public final PlaybackItem animation;
    public final PendingCallback easing;

    public SceneSpec(String key, String sceneKey, float offsetX, float offsetY,
                        List layers, TransitionMetrics transition, float duration,
                        String label, String title, Integer colorRes,
                        Integer iconRes, PlaybackItem animation, PendingCallback easing,
                        boolean visible, boolean loop, TitledLabel audio) {
        super();
        // checkNotNullParameter throws a NullPointerException naming the parameter, before any
        // field is assigned.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(sceneKey, "sceneKey");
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
