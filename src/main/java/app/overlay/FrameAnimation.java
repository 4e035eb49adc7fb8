package app.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Cycles through text frames, each shown for frameLength time units, and always loops.
 */
public final class FrameAnimation extends Sprite {
    public final SceneRenderer layer;
    public final List<AutoSizeTextLayout> frames;
    public final float frameLength;
    public final SlotWeight tint;

    public FrameAnimation(SceneRenderer layer, ArrayList<AutoSizeTextLayout> frames, float frameLength, SlotWeight tint) {
        this.layer = layer;
        this.frames = frames;
        this.frameLength = frameLength;
        this.tint = tint;
        this.looping = true;
    }

    @Override
    public final void draw(Canvas canvas, float f, float f2) {
        SceneRenderer sceneRenderer = this.layer;
        float elapsed = sceneRenderer.elapsedTime;
        float length = this.frameLength;
        List<AutoSizeTextLayout> list = this.frames;
        // frames must not be empty, or the modulo divides by zero. With length 2000 and elapsed
        // 2100, this gives index 1 and offset 100.
        int index = ((int) (elapsed / length)) % list.size();
        float offset = elapsed % length;
        // Fade each frame in and out over 400 units; the very first frame starts fully visible.
        float min = Math.min(Math.min(elapsed < length ? 1.0f : offset / 400.0f, (length - offset) / 400.0f), 1.0f);
        AutoSizeTextLayout frame = list.get(index);
        int color = this.tint.computeSlotIndex(sceneRenderer.palette, f * min);
        frame.drawText(canvas, color, color);
    }
}
