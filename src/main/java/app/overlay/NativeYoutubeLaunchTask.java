package app.overlay;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Objects;
import java.util.regex.Pattern;

import no.noviera.player.NativeYoutubeSessionAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one launch of a plan in the native YouTube TV app. Every refusal after the access check
 * releases the plan's occurrence before it publishes a status.
 */
public final class NativeYoutubeLaunchTask implements Runnable {
    public final long sessionToken;
    public final NativeYoutubeHandoff host;
    public final JSONObject plan;
    public final boolean accessGranted;
    public final JSONObject previousPlan;
    public final Integer contextId;
    public final boolean leaseGranted;

    public NativeYoutubeLaunchTask(long sessionToken, NativeYoutubeHandoff host, JSONObject plan, boolean accessGranted, JSONObject previousPlan, Integer contextId, boolean leaseGranted) {
        this.sessionToken = sessionToken;
        this.host = host;
        this.plan = plan;
        this.accessGranted = accessGranted;
        this.previousPlan = previousPlan;
        this.contextId = contextId;
        this.leaseGranted = leaseGranted;
    }

    @Override
    public final void run() {
        try {
            NativeYoutubeHandoff handoff = this.host;
            JSONObject plan = this.plan;
            // A newer request replaced this one: only hand back its occurrence.
            if (sessionToken != handoff.resumeDeadline) {
                String occurrence = plan != null ? plan.optString("occurrence") : null;
                PlayerUtil.releaseOccurrence(handoff.activity, occurrence != null ? occurrence : "");
                return;
            }
            // This is cleared before any check, so it is false on every path that gets past the
            // staleness test.
            handoff.resumeIssued = false;
            if (!accessGranted) {
                handoff.publishStatus("session_access_required");
                return;
            }
            if (plan == null) {
                PlayerUtil.releaseOccurrence(handoff.activity, "");
                // A null plan with both a previous plan and a context id reports a context change.
                // Otherwise it reports a refusal.
                handoff.publishStatus((previousPlan == null || contextId == null) ? "plan_refused" : "context_changed");
                return;
            }
            if (!leaseGranted) {
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("companion_lease_refused");
                return;
            }
            // Only plans whose mode is absent or empty are launched here.
            if (!Objects.equals(plan.optString("mode", ""), "")) {
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("invalid_plan");
                return;
            }
            String videoId = plan.optString("video_id");
            int sceneId = plan.optInt("scene_id");
            int layoutId = plan.optInt("layout_id");
            Pattern videoIdPattern = Pattern.compile("^[A-Za-z0-9_-]{11}$");
            // The video id must be exactly 11 characters, and start_seconds must lie in 0..86400.
            // A missing start_seconds reads as -1 and is rejected.
            if (!videoIdPattern.matcher(videoId).matches() || sceneId <= 0 || layoutId <= 0 || plan.optInt("start_seconds", -1) < 0 || plan.optInt("start_seconds", -1) >= 86401) {
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("invalid_plan");
                return;
            }
            TicketGate ticketGate = handoff.sessionHolder;
            String occurrence = plan.optString("occurrence");
            long durationMs = plan.optLong("duration_ms");
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            // Issue a ticket only when none is active and both deadlines fit in a long.
            Ticket ticket = null;
            // The occurrence must be 24 lowercase hex characters, and the duration must be
            // 3000..300000 ms. A second launch while a ticket is still held ends as
            // invalid_deadline. For example, elapsed 1000000 with duration 60000 gives a deadline
            // of 1060000.
            if (ticketGate.ticket == null && Pattern.compile("^[0-9a-f]{24}$").matcher(occurrence).matches() && 3000 <= durationMs && durationMs < 300001 && elapsedRealtime >= 0) {
                long limit = Long.MAX_VALUE - durationMs;
                if (elapsedRealtime <= limit && currentTimeMillis <= limit) {
                    // The generation advances only when a ticket is actually issued.
                    long generation = ticketGate.generation + 1;
                    ticketGate.generation = generation;
                    ticket = new Ticket(generation, occurrence, elapsedRealtime + durationMs, currentTimeMillis + durationMs);
                    ticketGate.ticket = ticket;
                }
            }
            if (ticket == null) {
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("invalid_deadline");
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW", new Uri.Builder().scheme("https").authority("www.youtube.com").path("/watch").appendQueryParameter("v", videoId).appendQueryParameter("t", String.valueOf(plan.optInt("start_seconds"))).build()).setPackage("com.google.android.youtube.tv").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the YouTube TV app cannot handle the intent, the ticket is given back too, so a
            // later launch can take one.
            if (intent.resolveActivity(handoff.activity.getPackageManager()) == null) {
                handoff.sessionHolder.release(ticket);
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("app_unavailable");
                return;
            }
            // Handoff state is reset before persisting. If the commit fails, pendingResume is
            // rolled back.
            handoff.pendingResume = plan;
            handoff.pauseIssued = false;
            handoff.lastSeekMs = SystemClock.elapsedRealtime();
            handoff.lastCommand = "";
            handoff.commandObserved = false;
            // A copy of the plan is made so the deadlines and boot count are not written into the
            // caller's plan.
            JSONObject handoffState = new JSONObject(plan.toString()).put("deadline_elapsed", ticket.deadline).put("deadline_wall", ticket.wallEnd);
            int bootCount;
            try {
                // Elapsed realtime restarts at boot, so the boot count is stored beside the
                // elapsed deadline. It is -1 when the setting cannot be read.
                bootCount = Settings.Global.getInt(handoff.activity.getContentResolver(), "boot_count", -1);
            } catch (Exception e) {
                bootCount = -1;
            }
            JSONObject persisted = handoffState.put("boot_count", bootCount);
            // The synchronous commit lets a write failure abort the launch before the app is
            // opened.
            SharedPreferences.Editor editor = handoff.prefs.edit().putString("native_youtube_handoff", persisted.toString());
            // Automatic plans clear the pending auto-resume entry in the same commit.
            if (plan.optBoolean("automatic")) {
                editor.remove("native_youtube_auto_resume");
            }
            if (!editor.commit()) {
                handoff.sessionHolder.release(ticket);
                handoff.pendingResume = null;
                PlayerUtil.releaseOccurrence(handoff.activity, plan.optString("occurrence"));
                handoff.publishStatus("persistence_failed");
                return;
            }
            Bundle bundle = null;
            handoff.handoffPending = false;
            // The deadline is set and scheduled before the launch, so it also covers a launch that
            // throws.
            PlayerUtil.deadlineAt = ticket.deadline;
            PlayerUtil.scheduleDeadline(handoff.activity, ticket.deadline);
            try {
                Point point = new Point();
                handoff.activity.getWindowManager().getDefaultDisplay().getRealSize(point);
                Box mainTaskBounds = TaskHelper.findMainTaskBounds(handoff.activity);
                // The main task does not cover the whole display.
                if (mainTaskBounds != null && !mainTaskBounds.equals(new Box(0, 0, point.x, point.y))) {
                    TaskHelper.restoreFullscreen(handoff.activity);
                }
                try {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    // setLaunchWindowingMode is not public API, so it is called by reflection.
                    options.getClass().getMethod("setLaunchWindowingMode", Integer.TYPE).invoke(options, 1);
                    bundle = options.toBundle();
                } catch (Throwable ignored) {
                }
                handoff.activity.startActivity(intent, bundle);
                // Activation is queued only when neither media-control permission nor a connected
                // session-access service is available.
                if (!PlayerUtil.hasMediaControlPermission(handoff.activity) && !NativeYoutubeSessionAccess.connected) {
                    PlaybackLease.enqueueOp("activate", ticket.occurrence);
                }
                handoff.analytics.logEvent("native_youtube_start", new JSONObject().put("layout", layoutId).put("scene", sceneId).put("occurrence", ticket.occurrence).put("duration_ms", plan.optLong("duration_ms")));
                handoff.publishStatus("launch_requested");
                handoff.mainHandler.post(handoff.deadlineTask);
            } catch (Exception e) {
                // From here on the ticket and persisted state already exist, so any failure goes
                // through completeReturn instead of the step-by-step cleanup.
                handoff.completeReturn("launch_failed", false);
            }
        } catch (JSONException e) {
            // JSONException can only come from building the JSON objects. It is rethrown unchecked
            // because run cannot declare it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
