package app.overlay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A scene's parsed transition (ScenePlaylist.buildSequencer): type, duration, easing and the
 * params of the object form (dir, depth, dist, shape, cx, cy, peak, width, color, edge, exit_ms).
 */
public final class TransitionSpec {
    public static final Set TYPES = new HashSet(Arrays.asList("none", "wipe_reveal", "crossfade_light", "veil",
            "soft_depth", "depth_push", "slide_push", "light_sweep"));
    /**
     * Other names accepted for the types.
     */
    public static final Map ALIASES = new HashMap();
    public static final Map DEFAULT_DIRECTIONS = new HashMap();
    /**
     * Duration in ms of each type when the scene gives none.
     */
    public static final Map DEFAULT_DURATIONS = new HashMap();

    static {
        ALIASES.put("cut", "none");
        ALIASES.put("wipe", "wipe_reveal");
        ALIASES.put("fade", "crossfade_light");
        ALIASES.put("crossfade", "crossfade_light");
        ALIASES.put("depth", "soft_depth");
        ALIASES.put("push", "depth_push");
        ALIASES.put("slide", "slide_push");
        ALIASES.put("sweep", "light_sweep");
        DEFAULT_DIRECTIONS.put("wipe_reveal", "start");
        DEFAULT_DIRECTIONS.put("slide_push", "start");
        DEFAULT_DIRECTIONS.put("light_sweep", "end");
        DEFAULT_DURATIONS.put("none", 0.0F);
        DEFAULT_DURATIONS.put("wipe_reveal", 1100.0F);
        DEFAULT_DURATIONS.put("crossfade_light", 900.0F);
        DEFAULT_DURATIONS.put("veil", 800.0F);
        DEFAULT_DURATIONS.put("soft_depth", 1000.0F);
        DEFAULT_DURATIONS.put("depth_push", 900.0F);
        DEFAULT_DURATIONS.put("slide_push", 900.0F);
        DEFAULT_DURATIONS.put("light_sweep", 1200.0F);
    }

    public final String type;
    public final float durationMs;
    public final String ease;
    /**
     * "start" or "end".
     */
    public final String direction;
    public final float depth;
    /**
     * Slide distance as a share of the frame (params.dist).
     */
    public final float height;
    /**
     * Wipe edge shape: "diagonal" or straight.
     */
    public final String shape;
    public final float lightX;
    public final float lightY;
    public final float lightStrength;
    /**
     * Band width as a share of the frame (params.width).
     */
    public final float width;
    public final String lightColor;
    public final String edgeColor;
    /**
     * Exit time of the outgoing scene, or null when the scene gives none.
     */
    public final Float exitMs;

    public TransitionSpec(String type, float durationMs, String ease, String direction, float depth, float height,
            String shape, float lightX, float lightY, float lightStrength, float width, String lightColor,
            String edgeColor, Float exitMs) {
        this.type = type;
        this.durationMs = durationMs;
        this.ease = ease;
        this.direction = direction;
        this.depth = depth;
        this.height = height;
        this.shape = shape;
        this.lightX = lightX;
        this.lightY = lightY;
        this.lightStrength = lightStrength;
        this.width = width;
        this.lightColor = lightColor;
        this.edgeColor = edgeColor;
        this.exitMs = exitMs;
    }
}
