/*
 * Computes per-item transforms for a scene transition. accept resets the target to identity, then
 * fills in offsets and scales from the transition spec, the overall progress and the item's index.
 * Kind 0 runs an animation over half the transition size after a delay chosen by index, and
 * enables the item once it finishes. Any other kind handles only slide_push, sliding items the
 * opposite way. Both kinds write through the renderer's shared layout scratch and read visibility
 * from the scene at outState.index.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class TransitionAnimator implements ItemFilter {
    public final int kind;
    public final TransitionMetrics transitionMode;
    public final float progress;
    public final TransitionRenderer controller;
    public final Measure outState;

    public TransitionAnimator(TransitionMetrics transitionMetrics, float progress, TransitionRenderer transitionRenderer, Measure measure, int kind) {
        this.kind = kind;
        this.transitionMode = transitionMetrics;
        this.progress = progress;
        this.controller = transitionRenderer;
        this.outState = measure;
    }

    @Override
    public final boolean accept(int prevIndex, boolean enter, AnimationStep2 pendingTimeline, ViewTransform target) {
        boolean out = false;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(target, "o");
                boolean visible = ((OverlayLayer) controller.scenes.get(this.outState.index)).isVisible();
                Intrinsics.checkNotNullParameter(this.transitionMode, "tm");
                Intrinsics.checkNotNullParameter(controller.layout, "scratch");
                // Resetting first means every early false return leaves a disabled identity
                // transform.
                target.enabled = false;
                target.scaleX = 1.0f;
                target.offsetX = 0.0f;
                target.offsetY = 0.0f;
                target.scaleY = 1.0f;
                if (enter) {
                    // When enter is set, index 0 gets no animation.
                    if (prevIndex == 0) {
                        return false;
                    }
                }
                TransitionSpec transitionSpec = this.transitionMode.spec;
                if (Intrinsics.areEqual(transitionSpec.type, "none")) {
                    return false;
                } else if (Intrinsics.areEqual(transitionSpec.type, "wipe_reveal")) {
                    return false;
                } else {
                    // Indexes outside 0..4 get no delay.
                    float delay = (prevIndex < 0 || prevIndex > 4) ? 0.0f : PlayerUtil.rampSteps[prevIndex];
                    // The phase runs from 0 to 1 over half of size, starting after delay*size. For
                    // example, delay 0.1, size 2 and progress 0.7 give (0.7-0.2)/1 = 0.5.
                    float phase = RangesKt.coerceIn((this.progress - delay * this.transitionMode.size) / (this.transitionMode.size * 0.5f), 0.0f, 1.0f);
                    // A finished item is enabled and left at identity.
                    if (phase >= 1.0f) {
                        target.enabled = true;
                        return true;
                    }
                    String style = transitionSpec.type;
                    boolean slidePush = Intrinsics.areEqual(style, "slide_push");
                    AnimationStep2 targetAnimation;
                    // A caller-supplied timeline is used unless it is null or the style is
                    // slide_push, which always uses its computed slide.
                    if (pendingTimeline == null || slidePush) {
                        switch (style) {
                            case "crossfade_light":
                                targetAnimation = new AnimationStep2("scale", "", 1.03f, 0.0f, 0.0f, "linear", true);
                                break;
                            case "soft_depth":
                                targetAnimation = new AnimationStep2("slide", "top", 0.0f, 12.0f, 0.0f, "linear", true);
                                break;
                            case "depth_push":
                                targetAnimation = new AnimationStep2("scale", "", 1.0f - (transitionSpec.width * 0.75f), 0.0f, 0.0f, "linear", true);
                                break;
                            case "slide_push":
                                String dir = Intrinsics.areEqual(transitionSpec.direction, "end") ? "end" : "start";
                                // The slide distance is scaleSteps at the index clamped to 0..4,
                                // times spec height, times 1920, so the distance varies by index.
                                targetAnimation = new AnimationStep2("slide", dir, 0.0f, PlayerUtil.scaleSteps[RangesKt.coerceIn(prevIndex, 0, 4)] * transitionSpec.height * 1920.0f, 0.0f, "linear", false);
                                break;
                            case "light_sweep":
                                targetAnimation = new AnimationStep2("slide", "top", 0.0f, 18.0f, 0.0f, "linear", true);
                                break;
                            default:
                                targetAnimation = new AnimationStep2("fade", "", 0.85f, 0.0f, 0.0f, "linear", true);
                                break;
                        }
                    } else {
                        targetAnimation = pendingTimeline;
                    }
                    // The controller's layout is shared scratch, so it is reset before each use
                    // and read back right away.
                    ViewState layoutState = controller.layout;
                    layoutState.reset();
                    // The step is copied with its fifth argument set to 0 and linear easing. It is
                    // driven by one minus the inout-eased phase, so it moves against the phase.
                    PlayerUtil.applyTransition(new AnimationStep2(targetAnimation.type, targetAnimation.from2, targetAnimation.from, targetAnimation.to, 0.0f, "linear", targetAnimation.repeat), 1.0f - PlayerUtil.applyEasing("inout", phase), visible, layoutState);
                    float scale = layoutState.scaleX;
                    if (Intrinsics.areEqual(style, "slide_push")) {
                        // For slide_push, scaleX also shrinks by a smoothstep over the last 65% of
                        // the phase. At phase 0.35 the factor is 1. At phase 0.675 the tail is 0.5
                        // and the factor is 0.5.
                        float tail = RangesKt.coerceIn(RangesKt.coerceIn((phase - 0.35f) / 0.65f, 0.0f, 1.0f), 0.0f, 1.0f);
                        scale *= 1.0f - (3.0f - tail * 2.0f) * (tail * tail);
                    }
                    target.scaleX = scale;
                    target.offsetX = layoutState.translateX;
                    target.offsetY = layoutState.translateY;
                    target.scaleY = layoutState.scaleY;
                    return true;
                }
            default:
                Intrinsics.checkNotNullParameter(target, "o");
                boolean visible2 = ((OverlayLayer) controller.scenes.get(this.outState.index)).isVisible();
                Intrinsics.checkNotNullParameter(this.transitionMode, "tm");
                Intrinsics.checkNotNullParameter(controller.layout, "scratch");
                target.enabled = false;
                target.scaleX = 1.0f;
                target.offsetX = 0.0f;
                target.offsetY = 0.0f;
                target.scaleY = 1.0f;
                TransitionSpec transitionSpec2 = this.transitionMode.spec;
                // Only slide_push moves items here, and not index 0 when enter is set. Every other
                // case returns false with the identity transform.
                if (Intrinsics.areEqual(transitionSpec2.type, "slide_push") && (!enter || prevIndex != 0)) {
                    float gap = this.transitionMode.gap;
                    // Progress is rescaled between gap and baseSize. For example, gap 0.2,
                    // baseSize 1.2 and progress 0.7 give 0.5.
                    float inProgressTm = RangesKt.coerceIn((this.progress - gap) / (this.transitionMode.baseSize - gap), 0.0f, 1.0f);
                    // The direction is the reverse of the one kind 0 uses for the same spec.
                    String dir = Intrinsics.areEqual(transitionSpec2.direction, "end") ? "start" : "end";
                    AnimationStep2 slideTimeline = new AnimationStep2("slide", dir, 0.0f, PlayerUtil.scaleSteps[RangesKt.coerceIn(prevIndex, 0, 4)] * transitionSpec2.height * 1920.0f, 0.0f, "linear", false);
                    ViewState layoutState2 = controller.layout;
                    layoutState2.reset();
                    // Out easing is applied to the rescaled progress directly, with no inversion.
                    PlayerUtil.applyTransition(slideTimeline, PlayerUtil.applyEasing("out", inProgressTm), visible2, layoutState2);
                    target.offsetX = layoutState2.translateX;
                    target.offsetY = layoutState2.translateY;
                    target.scaleY = layoutState2.scaleY;
                    target.scaleX = layoutState2.scaleX;
                    out = true;
                }
                return out;
        }
    }
}
