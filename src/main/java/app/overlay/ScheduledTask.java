/*
 * Runnable that, by kind, finishes a startup splash, reports a return event, or times out a
 * NativeYoutubeRegionSession. value is, in turn, the id checked by enterSafeMode.matchesId, the
 * number reported as "away_s", or a session generation. Kinds 0 and 1 come from the first
 * constructor; the second constructor fixes kind 2. Kind 0 acts only if the activity is not
 * stopped and the id still matches. Kind 2 acts only if the generation is unchanged and the
 * session is active, unplayed and past its deadline, so stale runs do nothing.
 */
package app.overlay;

import android.os.SystemClock;
import android.widget.FrameLayout;

import no.noviera.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduledTask implements Runnable {

    public final int kind;
    public final long value;
    public final Object target;

public ScheduledTask(MainActivity activity, long value, int kind) {
    super();
    this.kind = kind;
    this.target = (Object)activity;
    this.value = value;
}

public ScheduledTask(long value, NativeYoutubeRegionSession session) {
    super();
    this.kind = 2;
    this.value = value;
    this.target = session;
}

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
    	 MainActivity current = MainActivity.currentActivity;
         MainActivity activity = (MainActivity)this.target;
         Intrinsics.checkNotNullParameter(activity, "this$0");
         if(!activity.stopped && activity.enterSafeMode.matchesId(this.value)) {
            FrameLayout splash = activity.dp;
            if(splash != null) {
               // Keep the splash up for at least the configured minimum.
               long delay = activity.getPanel;
               int minSeconds = PlayerConfig.getSection("startup").optInt("min_splash_seconds", 2);
               // getPanel serves as the start time in ms, and a missing config key falls back to 2
               // seconds. Example: a start 10,000 ms ago with a 2 s minimum gives 2000 − 10000 <
               // 0, clamped to 0, so removal is posted at once; a start 500 ms ago gives a 1500 ms
               // delay.
               delay = delay + minSeconds * 1000L - System.currentTimeMillis();
               if(delay < 0L) {
                  delay = 0L;
               }

               activity.mainHandler.postDelayed((Runnable)(new ViewRemovalTask(activity, splash, this.value, 0)), delay);
               return;
            }
         }

         return;
      }
      case 1: {
    	 MainActivity current = MainActivity.currentActivity;
         MainActivity activity = (MainActivity)this.target;
         Intrinsics.checkNotNullParameter(activity, "this$0");
         String event;
         // onTurnDone only picks which of two event names is reported; the payload is the same
         // either way.
         if(activity.onTurnDone) {
            event = "king_return";
         } else {
            event = "king_blocked";
         }

         JSONObject payload;
         try {
            payload = new JSONObject();
            // put(String, long) stores value as a JSON number.
            payload = payload.put("away_s", this.value);
         } catch (JSONException e) {
            throw sneakyThrow(e);
         }
         Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
         activity.reportEvent(event, payload);
         return;
      }
      default: {
         NativeYoutubeRegionSession session = (NativeYoutubeRegionSession)this.target;
         Intrinsics.checkNotNullParameter(session, "this$0");
         long generation = session.generation;
         // Comparing against the current generation drops timeouts armed for an earlier session.
         // elapsedRealtime is a monotonic clock, so changes to the wall clock do not move this
         // check.
         if(this.value == generation && session.active && !session.played && SessionUtils.isAtLeast(SystemClock.elapsedRealtime(), session.deadlineMs)) {
            session.finishSession("failed_timeout", session.autoRequestId, "");
            return;
         }
      }
      }

   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // As above, the erased cast rethrows the original checked exception; the return type only
      // allows the throw sneakyThrow(e) form.
      throw (T) thrown;
   }
}
