package app.overlay;

import android.os.SystemClock;

/**
 * Render-health watchdog state of a FilmPlayerView. armWatchdog arms it with a grace deadline;
 * doFrame stamps lastFrameAt, scene steps count stepsSeen, and every 64x36 capture feeds check().
 * A fault is reported when frame callbacks stop (process level), when captures keep failing, or
 * when the picture has not changed for config.staleMs.
 */
public final class FrameHealth {
    public final WatchdogConfig config = new WatchdogConfig();
    /** ok, static (same picture), suspect (graphics fault line seen), failed. */
    public volatile String state = "ok";
    public volatile String status = "idle";
    /** Uptime at arming; 0 while stopped. */
    public volatile long armedAt;
    public volatile long deadline;
    public volatile long deadlineAt;
    /** Uptime of the last check, which the "film-health" thread reads to see the main thread alive. */
    public volatile long startedAt;
    public volatile long lastFrameAt;
    public volatile long lastProgressAt;
    public volatile long lastCheckAt;
    public volatile Long lastSample;
    public volatile int stepsSeen;
    public volatile int captures;
    public volatile int missCount;
    public volatile int restartCount;
    public volatile String fault;

    public final boolean isActive() {
        return this.armedAt > 0L;
    }

    /** Armed and past its grace deadline. */
    public final boolean isArmed() {
        return isActive() && SystemClock.uptimeMillis() >= Math.max(this.deadline, this.deadlineAt);
    }

    /**
     * One capture result: code 0 is a good copy (progress already recorded by CaptureCallback), any
     * other code a failed one (-1 request refused, -2 no answer in 15 s). Gives a FailedResult on a
     * fault, otherwise DefaultTransitions.INSTANCE.
     */
    public final PlayerUtil check(long now, int code) {
        this.lastCheckAt = now;
        this.startedAt = now;
        if (!isActive()) {
            return DefaultTransitions.INSTANCE;
        }
        if (code != 0) {
            this.missCount++;
        } else {
            this.missCount = 0;
        }
        if (now < Math.max(this.deadline, this.deadlineAt)) {
            return DefaultTransitions.INSTANCE;
        }
        String reason;
        boolean processLevel = false;
        if (now - this.lastFrameAt > this.config.staleMs) {
            reason = "frames_stopped";
            processLevel = true;
        } else if (this.missCount >= this.config.maxMisses) {
            reason = "capture_failed";
        } else if (now - this.lastProgressAt > this.config.staleMs) {
            reason = "frozen_picture";
        } else {
            return DefaultTransitions.INSTANCE;
        }
        this.fault = reason;
        this.status = "failed";
        return new FailedResult(reason, processLevel || PlayerUtil.freezeMode == ContextScope.PROCESS);
    }

    public final void stop() {
        this.armedAt = 0L;
        this.status = "stopped";
    }
}
