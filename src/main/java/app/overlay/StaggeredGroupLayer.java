/*
 * Draws child sprites that take turns being highlighted. After launchTime, the active index
 * advances once per stepDuration of the renderer's elapsed time and then stays on the last child.
 * The active child fades in while the previous one fades out. Their weights set each child's alpha
 * and scale, and the renderer's progress while that child draws.
 */
package app.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class StaggeredGroupLayer extends Sprite {

    public final SceneRenderer renderer;

    public float launchTime = 0.0f;

    public final float stepDuration;

    public final float inactiveAlpha;

    public final float activeScale;

    public final boolean smooth;

    public final ArrayList children;

    public float[] weights;

    public int[] order;

    public StaggeredGroupLayer(SceneRenderer renderer, float stepDuration, float inactiveAlpha, float activeScale, boolean smooth) {
        this.renderer = renderer;
        this.stepDuration = stepDuration;
        this.inactiveAlpha = inactiveAlpha;
        this.activeScale = activeScale;
        this.smooth = smooth;
        this.children = new ArrayList();
        this.weights = new float[0];
        this.order = new int[0];
    }

    @Override
    public final void draw(Canvas canvas, float alpha, float level) {
        ArrayList arrayList = this.children;
        int size = arrayList.size();
        // weights and order are reallocated only when the child count changes and are reused
        // between frames otherwise.
        if (this.weights.length != size) {
            this.weights = new float[size];
            this.order = new int[size];
        }
        float[] current = this.weights;
        float fade = 0.0f;
        Arrays.fill(current, 0.0f);
        SceneRenderer sceneRenderer = this.renderer;
        float elapsed = sceneRenderer.elapsedTime - this.launchTime;
        if (elapsed >= 0.0f && size > 0) {
            float step = this.stepDuration;
            // With stepDuration 1000 and 2500 elapsed, child 2 is active and 500 units into its
            // step, so the 300-unit fade clamps to 1.
            int active = Math.min(size - 1, (int) (elapsed / step));
            fade = PlayerUtil.applyEasing("out", RangesKt.coerceIn((elapsed - (active * step)) / 300.0f, 0.0f, 1.0f));
            current[active] = fade;
            if (active > 0) {
                current[active - 1] = 1.0f - fade;
            }
            // After the first step, fade is forced to 1 so inactive children are fully dimmed;
            // only while child 0 enters does the dimming ramp in.
            if (active != 0) {
                fade = 1.0f;
            }
        }
        for (int i = 0; i < size; i++) {
            this.order[i] = i;
        }
        // Insertion sort so that children with larger weights are drawn last.
        for (int i = 1; i < size; i++) {
            int item = this.order[i];
            int j;
            for (j = i - 1; j >= 0; j--) {
                int other = this.order[j];
                // The strict comparison keeps equal weights in index order, so the sort is stable.
                if (!(current[other] > current[item])) {
                    break;
                }
                this.order[j + 1] = other;
            }
            j++;
            this.order[j] = item;
        }
        for (int index : this.order) {
            float weight = current[index];
            sceneRenderer.progress = weight;
            sceneRenderer.smoothProgress = this.smooth;
            Object child = arrayList.get(index);
            Intrinsics.checkNotNullExpressionValue(child, "get(...)");
            // When fade is 1, alpha goes from alpha at weight 1 to alpha times inactiveAlpha at
            // weight 0, and scale rises from 1 to activeScale with weight.
            SceneRenderer.drawLayer(sceneRenderer, (Sprite) child, canvas, (1.0f - ((1.0f - weight) * ((1.0f - this.inactiveAlpha) * fade))) * alpha, 1.0f + ((this.activeScale - 1.0f) * weight), 48);
        }
        // Clears progress so later drawing does not inherit the last child's weight.
        sceneRenderer.progress = -1.0f;
    }
}
