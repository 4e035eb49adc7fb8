/*
 * Per-item filter for a TransitionRenderer that builds a slide-in transform from the current
 * offset. Items whose span has fully passed get an identity transform with enabled set. Others get
 * scale and translation computed in the renderer's shared layout. accept always returns true.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class SlideAnimation implements ItemFilter {
    public final float $offset;
    public final float $px;
    public final TransitionRenderer this$0;
    public final boolean $lift;

    public SlideAnimation(float offset, float px, TransitionRenderer renderer, boolean lift) {
        this.$offset = offset;
        this.$px = px;
        this.this$0 = renderer;
        this.$lift = lift;
    }

    @Override
    public final boolean accept(int index, boolean flag, AnimationStep2 step, ViewTransform viewTransform) {
        TransitionRenderer renderer = this.this$0;
        Intrinsics.checkNotNullParameter(renderer, "this$0");
        Intrinsics.checkNotNullParameter(viewTransform, "o");
        viewTransform.enabled = false;
        viewTransform.scaleX = 1.0f;
        viewTransform.offsetX = 0.0f;
        viewTransform.offsetY = 0.0f;
        viewTransform.scaleY = 1.0f;
        float[] rampSteps = PlayerUtil.rampSteps;
        // Indexes 0 to 4 take their ramp from rampSteps; any other index uses 0.
        float ramp = index >= 0 && index <= 4 ? rampSteps[index] : 0.0f;
        float px = this.$px;
        // With ramp 0 and px 100, an offset of 25 gives 0.5, and offsets of 50 or more give 1.
        float clamp = RangesKt.coerceIn((this.$offset - ramp * px) / (px * 0.5f), 0.0f, 1.0f);
        if (clamp >= 1.0f) {
            viewTransform.enabled = true;
        } else {
            ViewState viewState = renderer.layout;
            viewState.reset();
            if (step == null) {
                // Without a step, a linear slide from top, from 0 to 14, is used. The copy keeps
                // type, from2, from, to and repeat but forces linear easing and 0 in the fifth
                // slot.
                step = new AnimationStep2("slide", "top", 0.0f, 14.0f, 0.0f, "linear", true);
            }
            AnimationStep2 animationStep2Copy = new AnimationStep2(step.type, step.from2, step.from, step.to, 0.0f, "linear", step.repeat);
            // Progress runs backwards: clamp 0 applies the transition at 1, easing toward 0 as
            // clamp nears 1.
            PlayerUtil.applyTransition(animationStep2Copy, 1.0f - PlayerUtil.applyEasing("inout", clamp), this.$lift, viewState);
            viewTransform.scaleX = viewState.scaleX;
            viewTransform.offsetX = viewState.translateX;
            viewTransform.offsetY = viewState.translateY;
            viewTransform.scaleY = viewState.scaleY;
        }
        return true;
    }
}
