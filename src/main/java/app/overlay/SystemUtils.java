/*
 * Static helpers for building a Typeface.Builder from an asset path and for force-killing a
 * process or waiting a short, fixed time for it to exit.
 */
package app.overlay;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.concurrent.TimeUnit;

public abstract class SystemUtils {
   public static Typeface.Builder newTypefaceBuilder(AssetManager assets, String path) {
      return new Typeface.Builder(assets, path);
   }

   public static void warmUp() {
   }

   public static void killProcess(Process p) {
      // destroyForcibly asks the platform to end the process at once.
      p.destroyForcibly();
   }

   public static boolean waitForExit(Process p, TimeUnit unit) throws InterruptedException {
      // Waits at most 700 of the given unit, so MILLISECONDS waits 0.7 s; returns true if the
      // process ended in that time and false on timeout.
      return p.waitFor(700L, unit);
   }
}
