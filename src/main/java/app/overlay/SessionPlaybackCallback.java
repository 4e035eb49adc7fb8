package app.overlay;

import android.media.session.MediaController;
import android.media.session.PlaybackState;

/**
 * Watches YouTube's media session and reports whether the last play or pause command took effect.
 */
public final class SessionPlaybackCallback extends MediaController.Callback {
    public final NativeYoutubeHandoff owner;
    public final MediaSessionBridge session;

    public SessionPlaybackCallback(NativeYoutubeHandoff owner, MediaSessionBridge session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        NativeYoutubeHandoff handoff = this.owner;
        MediaSessionBridge mediaSession = this.session;
        // Callbacks from a session that is no longer tracked are ignored.
        if (handoff.mediaSession != mediaSession) {
            return;
        }
        PlaybackSnapshot controller = mediaSession.getController();
        if (controller != null) {
            String action = handoff.lastCommand;
            long commandMs = handoff.stateUpdateMs;
            boolean observed = false;
            // A state newer than the last command shows whether that command took effect.
            if (commandMs >= 0) {
                Long updateMs = controller.updateMs;
                // A missing update time reads as -1, so the command is never credited.
                long longValue = updateMs != null ? updateMs.longValue() : -1L;
                if (longValue >= commandMs) {
                    if (action.equals("play")) {
                        observed = controller.isActive();
                    } else if (action.equals("pause")) {
                        observed = controller.valid && controller.state == 2 && controller.speed != null && controller.speed.floatValue() == 0.0f;
                    }
                }
            }
            if (observed) {
                // This is only ever set to true here. The command task clears it when it sends the
                // next command.
                handoff.commandObserved = true;
            }
        }
        // "active" is published on every state change, even without a controller.
        handoff.publishStatus("active");
    }

    @Override
    public final void onSessionDestroyed() {
        NativeYoutubeHandoff handoff = this.owner;
        // Only the destruction of the tracked session ends the handoff.
        if (handoff.mediaSession == this.session) {
            handoff.completeReturn("session_destroyed", true);
        }
    }
}
