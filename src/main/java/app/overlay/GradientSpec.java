package app.overlay;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.List;

/**
 * Builds a linear or radial shader whose colors are resolved against the renderer's current
 * palette.
 */
public final class GradientSpec {
    public final SceneRenderer layer;
    public final SlotWeight colorSource;
    public final boolean radial;
    public final float angle;
    public final List<SlotWeight> stops;
    public final float[] stopPositions;
    public final float width;
    public final float height;
    public final float radiusScale;
    public int cachedIndex = -1;
    public float cachedWidth = -1.0f;
    public float cachedHeight = -1.0f;
    public Shader shader;

    public GradientSpec(SceneRenderer renderer, SlotWeight source, boolean radial, float angle, List<SlotWeight> stops, float[] stopPositions, float width, float height, float radiusScale) {
        this.layer = renderer;
        this.colorSource = source;
        this.radial = radial;
        this.angle = angle;
        this.stops = stops;
        this.stopPositions = stopPositions;
        this.width = width;
        this.height = height;
        this.radiusScale = radiusScale;
    }

    public final int[] resolveColors() {
        List<SlotWeight> list = this.stops;
        int size = list.size();
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            // Each stop is resolved at full alpha.
            colors[i] = list.get(i).computeSlotIndex(this.layer.palette, 1.0f);
        }
        return colors;
    }

    /**
     * For radial gradients, width and height here are fractions of the target size giving the
     * center. The radius is never below 1.
     */
    public final Shader createShader(float width, float height, int[] colors) {
        if (this.radial) {
            return new RadialGradient(this.width * width, this.height * height, Math.max(1.0f, Math.max(width, height) * this.radiusScale), colors, this.stopPositions, Shader.TileMode.CLAMP);
        }
        double radians = Math.toRadians(this.angle);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        // Half the extent of the box projected onto the gradient direction.
        float abs = (Math.abs(height * sin) + Math.abs(width * cos)) / 2.0f;
        return new LinearGradient(centerX - (cos * abs), centerY - (sin * abs), centerX + (cos * abs), (sin * abs) + centerY, colors, this.stopPositions, Shader.TileMode.CLAMP);
    }
}
