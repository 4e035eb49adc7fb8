/*
 * Runs a stored callback with a stored boolean, so a result can be delivered later on whatever
 * thread runs this Runnable.
 */
package app.overlay;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import no.noviera.player.MainActivity;

public final class DoneRunnable implements Runnable {
   public final Function1 value;
   public final boolean done;

   public DoneRunnable(Function1 value, boolean done) {
      this.value = value;
      this.done = done;
   }

   @Override
   public final void run() {
      MainActivity activity = MainActivity.Companion;
      Function1 callback = this.value;
      // Throws if the callback is null instead of invoking it.
      Intrinsics.checkNotNullParameter(callback, "$done");
      callback.invoke(this.done);
   }
}
