package app.overlay;

import android.media.session.PlaybackState;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class PlaybackCommandTask implements Runnable {
    public final NativeYoutubeHandoff host;
    public final Ticket ticket;
    public final JSONObject current;
    public final JSONObject previous;
    public final String action;

    public PlaybackCommandTask(NativeYoutubeHandoff host, Ticket ticket, JSONObject current, JSONObject previous, String action) {
        this.host = host;
        this.ticket = ticket;
        this.current = current;
        this.previous = previous;
        this.action = action;
    }

    /**
     * Does nothing once the gate holds a different ticket or none. A ticket that is still current
     * can end the handoff here.
     */
    @Override
    public final void run() {
        NativeYoutubeHandoff handoff = this.host;
        Ticket ticket = this.ticket;
        JSONObject current = this.current;
        JSONObject previous = this.previous;
        String action = this.action;
        if (Objects.equals(handoff.sessionHolder.ticket, ticket)) {
            // The plan must still match the one the ticket was issued for.
            if (current == null || current.optInt("layout_id") != previous.optInt("layout_id") || !Objects.equals(current.optString("video_id"), previous.optString("video_id")) || current.optInt("manifest_version") != previous.optInt("manifest_version") || current.optInt("widget_id") != previous.optInt("widget_id") || current.optInt("start_seconds") != previous.optInt("start_seconds") || current.optLong("duration_ms") != previous.optLong("duration_ms")) {
                handoff.completeReturn("authorization_changed", true);
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            // The deadline is checked only after authorization, so a changed plan reports that
            // reason first.
            if (handoff.sessionHolder.isDue(ticket, elapsedRealtime, currentTimeMillis)) {
                handoff.completeReturn("deadline", true);
                return;
            }
            List<MediaSessionBridge> mediaSessions = PlayerUtil.getMediaSessions(handoff.activity);
            MediaSessionBridge mediaSession = handoff.mediaSession;
            if (mediaSessions == null) {
                handoff.completeReturn("session_access_lost", true);
                return;
            }
            if (mediaSession == null) {
                handoff.publishStatus("playback_not_ready");
                return;
            }
            if (!mediaSessions.isEmpty()) {
                // The tracked session must still be one of YouTube's active sessions.
                Iterator<MediaSessionBridge> it = mediaSessions.iterator();
                MediaSessionBridge match = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MediaSessionBridge next = it.next();
                    if (Objects.equals(next.getMetadata(), mediaSession.getMetadata()) && Objects.equals(next.getStatusText(), "com.google.android.youtube.tv")) {
                        match = next;
                        break;
                    }
                }
                if (match == null) {
                    handoff.completeReturn("session_access_lost", true);
                    return;
                }
                // Pause needs the session to advertise action bit 2, and play needs bit 4.
                long requiredAction = action.equals("pause") ? 2L : 4L;
                PlaybackState playbackState = mediaSession.getPlaybackState();
                if (((playbackState != null ? playbackState.getActions() : 0L) & requiredAction) == 0) {
                    handoff.publishStatus("action_unavailable");
                    return;
                }
                PlaybackSnapshot controller = mediaSession.getController();
                if (controller == null) {
                    handoff.publishStatus("playback_not_ready");
                    return;
                }
                // Pause only while playing; play only while paused at speed 0.
                boolean ready = action.equals("pause") ? controller.isActive() && (controller.actions & 2) != 0 : action.equals("play") && controller.valid && controller.state == 2 && controller.speed != null && controller.speed.floatValue() == 0.0f && (controller.actions & 4) != 0;
                if (!ready) {
                    handoff.publishStatus("playback_not_ready");
                    return;
                }
                try {
                    // The command and its time are recorded before the command is sent. The
                    // callback only credits states updated at or after this time.
                    handoff.lastCommand = action;
                    handoff.commandObserved = false;
                    handoff.stateUpdateMs = SystemClock.elapsedRealtime();
                    if (action.equals("pause")) {
                        mediaSession.getPlaybackInfo().pause2();
                    } else {
                        mediaSession.getPlaybackInfo().play2();
                    }
                    handoff.publishStatus("command_requested");
                    return;
                } catch (Exception e) {
                    handoff.completeReturn("control_failed", true);
                    return;
                }
            }
            // Reached when YouTube has no active sessions.
            handoff.completeReturn("session_access_lost", true);
        }
    }
}
