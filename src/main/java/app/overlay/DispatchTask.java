package app.overlay;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable with two behaviours selected by {@code kind}: cancelling a pending
 * automatic request, or running an action for the current ticket on a new thread.
 */
public final class DispatchTask implements Runnable {
  public final int kind;
  public final NativeYoutubeHandoff handoff;
  public final String argument;

  public DispatchTask(NativeYoutubeHandoff other, String str, int i) {
    this.kind = i;
    this.handoff = other;
    this.argument = str;
  }

  public final void run() {
    switch (this.kind) {
      case 0:
        NativeYoutubeHandoff handoff = this.handoff;
        Intrinsics.checkNotNullParameter(handoff, "this$0");
        String requestId = this.argument;
        Intrinsics.checkNotNullParameter(requestId, "$requestId");
        // Acts only if requestId is still the current automatic request and something is pending,
        // so a stale timeout does nothing.
        if (Intrinsics.areEqual(handoff.autoRequestId, requestId) && (handoff.resumeIssued || handoff.sessionHolder.ticket != null)) {
          // Increments resumeDeadline and clears resumeIssued before publishing.
          handoff.resumeDeadline++;
          handoff.resumeIssued = false;
          if (handoff.sessionHolder.ticket == null) {
            handoff.publishStatus("automatic_cancelled");
            return;
          }
          JSONObject pendingIntent = handoff.pendingResume;
          if (pendingIntent == null || !pendingIntent.optBoolean("automatic")) {
            handoff.publishStatus("automatic_cancelled");
            return;
          } else {
            handoff.completeReturn("automatic_cancelled", true);
            return;
          }
        }
        return;
      default:
        NativeYoutubeHandoff handoff2 = this.handoff;
        Intrinsics.checkNotNullParameter(handoff2, "this$0");
        String what = this.argument;
        Intrinsics.checkNotNullParameter(what, "$action");
        // The ticket is read once, so the new thread gets the same ticket that was checked.
        // Nothing runs without both a ticket and a pending resume.
        Ticket ticket = handoff2.sessionHolder.ticket;
        if (ticket != null) {
          JSONObject pendingIntent2 = handoff2.pendingResume;
          if (pendingIntent2 != null) {
            // Runs on its own thread so the posting thread is not blocked.
            new Thread(new PlayerTask(handoff2, pendingIntent2, ticket, what)).start();
          }
        }
        return;
    }
  }
}
