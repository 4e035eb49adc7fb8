package app.overlay;

import android.media.session.PlaybackState;
import android.os.SystemClock;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONObject;
import kotlin.collections.CollectionsKt;

public final class RegionWatchdog implements Runnable {
    public final long generation;
    public final NativeYoutubeRegionSession session;

    public RegionWatchdog(long generation, NativeYoutubeRegionSession session) {
        this.generation = generation;
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            NativeYoutubeRegionSession session = this.session;
            // A stale generation or an inactive session ends this tick without rescheduling. This
            // is how a watchdog from an older session stops once a newer one starts.
            if (generation != session.generation || !session.active) {
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // expiryMs is checked before anything else, so it ends the session even after playback
            // has started.
            if (elapsedRealtime >= session.expiryMs) {
                session.finishSession("deadline", session.autoRequestId, "");
                return;
            }
            // deadlineMs and scene readiness only apply before playback starts. Once played is
            // set, these checks are skipped.
            if (!session.played) {
                if (SessionUtils.isAtLeast(elapsedRealtime, session.deadlineMs)) {
                    session.finishSession("failed_timeout", session.autoRequestId, "");
                    return;
                }
            }
            if (!session.played && !(Boolean) session.sceneReady.invoke()) {
                session.finishSession("failed_scene_not_ready", session.autoRequestId, "");
                return;
            }
            // The frame check runs on every tick until the task bounds first equal regionRect.
            // After that awaitingLaunch stays true and the check is skipped.
            if (!session.awaitingLaunch) {
                Box taskBounds = TaskHelper.findMainTaskBounds(session.activity);
                Intrinsics.checkNotNull(session.regionRect);
                long sinceLaunch = elapsedRealtime - session.launchedAtMs;
                String frameState;
                if (Intrinsics.areEqual(taskBounds, session.regionRect)) {
                    frameState = "ok";
                } else if (sinceLaunch < 8000) {
                    frameState = "wait";
                } else {
                    frameState = "wrong";
                }
                if (frameState.equals("ok")) {
                    session.awaitingLaunch = true;
                } else if (frameState.equals("wrong")) {
                    // A missing task (null bounds) is reported as "none" in the failure detail.
                    String taskKey = taskBounds != null ? SessionUtils.formatKey(taskBounds) : null;
                    if (taskKey == null) {
                        taskKey = "none";
                    }
                    Intrinsics.checkNotNull(session.regionRect);
                    session.finishSession("failed_frame", session.autoRequestId,
                            "task " + taskKey + " expected " + SessionUtils.formatKey(session.regionRect));
                    return;
                }
            }
            List mediaSessions = PlayerUtil.getMediaSessions(session.activity);
            Integer sessionIndex = null;
            if (mediaSessions != null) {
                // statusTexts and states are built in the same order as mediaSessions, so the
                // returned index maps back into mediaSessions. A session without a PlaybackState
                // is given state 0.
                ArrayList statusTexts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mediaSessions, 10));
                Iterator it = mediaSessions.iterator();
                while (it.hasNext()) {
                    MediaSessionBridge bridge = (MediaSessionBridge) it.next();
                    statusTexts.add(bridge.getStatusText());
                }
                ArrayList states = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mediaSessions, 10));
                Iterator it2 = mediaSessions.iterator();
                while (it2.hasNext()) {
                    MediaSessionBridge bridge = (MediaSessionBridge) it2.next();
                    PlaybackState playbackState = bridge.getPlaybackState();
                    states.add(Integer.valueOf(playbackState != null ? playbackState.getState() : 0));
                }
                sessionIndex = PlayerUtil.findYoutubeTvSessionIndex(statusTexts, states);
            }
            PlaybackState sessionState = (mediaSessions == null || sessionIndex == null) ? null
                    : ((MediaSessionBridge) mediaSessions.get(sessionIndex)).getPlaybackState();
            boolean playing = true;
            if (sessionState == null) {
                playing = false;
            } else {
                // Only STATE_PLAYING (3) with a positive speed counts as playing. A paused or
                // zero-speed session does not.
                if (sessionState.getState() != 3 || sessionState.getPlaybackSpeed() <= 0.0f) {
                    playing = false;
                }
            }
            NativeProbeSample sample;
            boolean frameStreak = false;
            ProcessHolder frameProbe = session.frameProbe;
            if (frameProbe != null) {
                Object obj = frameProbe.state.get();
                Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
                sample = (NativeProbeSample) obj;
            } else {
                // Without a frame probe, a default sample is used, so a streak comes only from
                // whatever history that sample carries.
                sample = new NativeProbeSample(0L, 0L, 0L, 0L, 0, 16383);
            }
            if (!session.played) {
                WhitespaceSplitter splitter = session.eventBuffer;
                long launchNanos = session.launchNanos;
                long nanoTime = System.nanoTime();
                Objects.requireNonNull(splitter);
                Iterable history = sample.history;
                Intrinsics.checkNotNullParameter(history, "history");
                // Keeps the 128 newest valid timestamps, ordered and without duplicates.
                TreeSet timestampSet = new TreeSet<>();
                for (Number number : (Iterable<Number>) history) {
                    long timestamp = number.longValue();
                    // Values of zero or below and Long.MAX_VALUE are not treated as frame
                    // timestamps.
                    if (timestamp > 0 && timestamp != Long.MAX_VALUE) {
                        timestampSet.add(timestamp);
                        if (timestampSet.size() > 128) {
                            timestampSet.pollFirst();
                        }
                    }
                }
                List timestamps = Collections.unmodifiableList(CollectionsKt.toList(timestampSet));
                Intrinsics.checkNotNullExpressionValue(timestamps, "unmodifiableList(...)");
                if (!timestamps.isEmpty()) {
                    long newest = ((Number) CollectionsKt.last(timestamps)).longValue();
                    // A newest timestamp later than nanoTime stops the streak check, and
                    // frameStreak stays false.
                    if (newest <= nanoTime) {
                        ArrayList recent = new ArrayList<>();
                        Iterator it = timestamps.iterator();
                        while (it.hasNext()) {
                            Object entry = it.next();
                            // Only frames at or after launchNanos count toward the streak.
                            if (((Number) entry).longValue() >= launchNanos) {
                                recent.add(entry);
                            }
                        }
                        // A streak needs at least two recent frames, and the newest must be no
                        // older than 750 ms.
                        if (!recent.isEmpty() && nanoTime - newest <= 750000000 && recent.size() >= 2) {
                            // Walks back from the newest frame while the gaps stay within 750 ms.
                            int index = CollectionsKt.getLastIndex(recent);
                            long maxGap = 0;
                            long gap;
                            while (true) {
                                if (index > 0) {
                                    gap = ((Number) recent.get(index)).longValue()
                                            - ((Number) recent.get(index - 1)).longValue();
                                    if (gap <= 750000000) {
                                        maxGap = Math.max(maxGap, gap);
                                        index--;
                                        continue;
                                    }
                                } else {
                                    gap = 0;
                                }
                                break;
                            }
                            // streakNanos spans the unbroken run ending at the newest frame. With
                            // frames at 0, 400, 800 and 1200 ms it is 1200 ms. If a 1000 ms gap
                            // precedes the newest frame, it is 0.
                            long streakNanos = newest - ((Number) recent.get(index)).longValue();
                            // frameStreak is set only when the run in milliseconds reaches
                            // splitter.timeoutMs. The other results of this expression leave it
                            // false.
                            if ((streakNanos / 1000000 >= splitter.timeoutMs ? 6 : gap > 0 ? 9 : 5) == 6) {
                                frameStreak = true;
                            }
                        }
                    }
                }
            }
            long nowNanos = System.nanoTime();
            if (playing && frameStreak && !session.played) {
                long presented = sample.presented;
                // The last presented frame must be no older than 750 ms, and not later than
                // nowNanos.
                if (presented <= nowNanos && nowNanos - presented <= 750000000) {
                    // Deadline and scene readiness are checked again because time has passed since
                    // the checks at the top of the tick.
                    if (SessionUtils.isAtLeast(SystemClock.elapsedRealtime(), session.deadlineMs)) {
                        session.finishSession("failed_timeout", session.autoRequestId, "");
                        return;
                    } else if (!(Boolean) session.sceneReady.invoke()) {
                        session.finishSession("failed_scene_not_ready", session.autoRequestId, "");
                        return;
                    } else {
                        OverlayLayout overlayLayout = session.overlayWindow;
                        if (overlayLayout == null) {
                            session.finishSession("failed_overlay", session.autoRequestId, "");
                            return;
                        }
                        Box box = session.planRect;
                        int retryCount = session.retryCount;
                        MaskView maskView = (MaskView) overlayLayout.location;
                        // The mask hole opens over planRect, with retryCount as its corner radius,
                        // before audio is restored.
                        maskView.hole = box;
                        maskView.radius = retryCount;
                        maskView.invalidate();
                        // If the audio cannot be restored, it is muted again and the hole is closed
                        // before finishing, so the mask is not left open.
                        if (!session.audioHold.checkAllowed()) {
                            session.audioHold.shouldPlay();
                            MaskView clearedMask = (MaskView) overlayLayout.location;
                            clearedMask.hole = null;
                            clearedMask.radius = 0;
                            clearedMask.invalidate();
                            session.finishSession("failed_audio_restore", session.autoRequestId, "");
                            return;
                        }
                        // played is set only after the overlay and audio steps succeed. The probe
                        // is then stopped and dropped, so later ticks skip frame sampling.
                        session.played = true;
                        ProcessHolder activeProbe = session.frameProbe;
                        if (activeProbe != null) {
                            activeProbe.stop();
                        }
                        session.frameProbe = null;
                        session.publishState("region_playing");
                        PlayerHelper playerHelper = session.mediaState;
                        Pair[] pairs = {new Pair("status", 1L), new Pair("seq", sample.sequence),
                                new Pair("presented_ns", presented)};
                        Map playingState = MapsKt.mapOf(pairs);
                        synchronized (playerHelper) {
                            playerHelper.state.putAll(playingState);
                        }
                        Function2 telemetry = session.telemetry;
                        JSONObject event = new JSONObject().put("scene", session.sceneId).put("layout", session.layoutId)
                                .put("status", "region_playing");
                        Intrinsics.checkNotNull(session.regionRect);
                        JSONObject payload = event.put("frame", SessionUtils.formatKey(session.regionRect))
                                .put("ms", elapsedRealtime - session.launchedAtMs).put("warm", session.warmStart);
                        Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
                        telemetry.invoke("native_youtube_region", payload);
                    }
                }
            }
            if (!session.played) {
                if (SessionUtils.isAtLeast(SystemClock.elapsedRealtime(), session.deadlineMs)) {
                    session.finishSession("failed_timeout", session.autoRequestId, "");
                    return;
                }
            }
            // Losing the media session ends the session only after playback has started. Before
            // that, polling continues every 500 ms.
            if (session.played && sessionState == null) {
                session.finishSession("failed_session_lost", session.autoRequestId, "");
            } else {
                session.mainHandler.postDelayed(this, 500L);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
