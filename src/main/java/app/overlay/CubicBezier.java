package app.overlay;

/**
 * A cubic Bezier from (0,0) to (1,1) with two control points. solve maps x to y.
 */
public final class CubicBezier {
    public final float p1x;
    public final float p1y;
    public final float p2x;
    public final float p2y;

    public CubicBezier(float x1, float y1, float x2, float y2) {
        this.p1x = x1;
        this.p1y = y1;
        this.p2x = x2;
        this.p2y = y2;
    }

    /**
     * Inputs outside 0..1 are clamped. Bisection assumes x rises with t, which holds when p1x and
     * p2x lie in 0..1.
     */
    public float solve(float x) {
        float low = 0.0f;
        if (x <= 0.0f) {
            return 0.0f;
        }
        float high = 1.0f;
        if (x >= 1.0f) {
            return 1.0f;
        }
        // Bisect on the curve parameter until its x matches the input.
        for (int i = 0; i < 32; i++) {
            float t = (low + high) / 2.0f;
            float u = 1 - t;
            float u3 = 3.0f * u;
            float first = u * u3 * t * p1x;
            if (t * t * t + (u3 * t * t * p2x + first) < x) {
                low = t;
            } else {
                high = t;
            }
        }
        float t = (low + high) / 2.0f;
        float u = 1 - t;
        float u3 = 3.0f * u;
        float first = u * u3 * t * p1y;
        return t * t * t + (u3 * t * t * p2y + first);
    }
}
