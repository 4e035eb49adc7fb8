/*
 * Runnable that restarts a native region session on its owner. It first ends any active session as
 * "replaced", then increments the generation and copies this request's ids, plan rectangle, retry
 * count and deadline into the owner, with played and media state reset. If recoverRegionState
 * fails, it publishes "failed_recovery", sends telemetry and stops. Otherwise it marks the session
 * active, publishes "plan_requested" and checks the deadline. Finally it schedules a timeout task
 * and starts a background cache read, passing the new generation number to both.
 */
package app.overlay;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryTask implements Runnable {
    public final NativeYoutubeRegionSession owner;
    public final String requestId;
    public final int scene;
    public final int layout;
    public final int style;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final int revision;
    public final long deadline;

    public RecoveryTask(NativeYoutubeRegionSession session, String requestId, int scene, int layout,
                 int parent, int left, int top, int width, int height, int revision, long deadline) {
        this.owner = session;
        this.requestId = requestId;
        this.scene = scene;
        this.layout = layout;
        this.style = parent;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.revision = revision;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        NativeYoutubeRegionSession owner = this.owner;
        String requestId = this.requestId;
        if (owner.active) {
            owner.finishSession("replaced", owner.autoRequestId, "");
        }
        // The generation is bumped before any work is scheduled, so the tasks started below carry
        // a number different from those of any earlier session.
        long generation = owner.generation + 1;
        owner.generation = generation;
        owner.autoRequestId = requestId;
        int scene = this.scene;
        owner.sceneId = scene;
        owner.layoutId = this.layout;
        owner.manifestVersion = this.style;
        owner.planRect = new Box(this.left, this.top, this.width, this.height);
        owner.retryCount = this.revision;
        owner.played = false;
        owner.deadlineMs = this.deadline;
        owner.mediaState = new PlayerHelper(FormatFunction.VALIDATE_STRING_C);
        if (!owner.recoverRegionState()) {
            owner.publishState("failed_recovery");
            try {
                JSONObject put = new JSONObject().put("scene", owner.sceneId).put("layout", owner.layoutId).put("status", "failed_recovery");
                owner.telemetry.invoke("native_youtube_region", put);
            } catch (JSONException e) {
                // JSONObject.put declares a checked exception, so it is rethrown here as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            return;
        }
        owner.active = true;
        owner.publishState("plan_requested");
        // A deadline that has already passed ends the session as "failed_timeout" at once, with no
        // timeout or cache read started.
        if (SessionUtils.isAtLeast(SystemClock.elapsedRealtime(), owner.deadlineMs)) {
            owner.finishSession("failed_timeout", owner.autoRequestId, "");
            return;
        }
        // The timeout delay is the time left until the deadline, floored at 0; for example, a
        // deadline of 5000 with elapsedRealtime 4200 gives 800 ms.
        owner.mainHandler.postDelayed(new ScheduledTask(generation, owner),
            Math.max(0L, owner.deadlineMs - SystemClock.elapsedRealtime()));
        new Thread(new CacheReadTask(owner, scene, generation)).start();
    }
}
