/*
 * Abstract base holding mutable transform, playback and paint state for subclasses to read in
 * draw, which receives a canvas and two float time values. The constructor sets both scales to 1;
 * every other field keeps its Java default, so alpha starts at 0.
 */
package app.overlay;

import android.graphics.Canvas;

public abstract class Sprite {
   public boolean active;
   public boolean visible;
   public float posX;
   public float posY;
   public float width;
   public float height;
   public float scaleX;
   public float scaleY;
   public float rotation;
   public float alpha;

   public int frame;
   public int level;
   public boolean reversed;
   public boolean looping;
   public boolean finished;
   public boolean paused;
   public LoopSpec animation;
   public AnimationStep2 fillPaint;
   public AnimationStep2 strokePaint;
   public Float startAlpha;
   public Float endAlpha;
   public boolean dirty;

   public Sprite() {
      this.scaleX = this.scaleY = 1.0f;
   }

   public abstract void draw(Canvas canvas, float dt, float t);
}
