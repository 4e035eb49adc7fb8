/*
 * Holds a scene spec with an index and a weight, all fixed at construction.
 */
package app.overlay;

public final class Measure {
    public final SceneSpec style;
    public final int index;
    public final float weight;

    public Measure(SceneSpec style, int index, float weight) {
        this.style = style;
        this.index = index;
        this.weight = weight;
    }
}
