package app.overlay;

/**
 * A single-method test that takes the item's index, its visibility, its animation step and its
 * transform.
 */
public interface ItemFilter {
    boolean accept(int index, boolean isVisible, AnimationStep2 step, ViewTransform transform);
}
