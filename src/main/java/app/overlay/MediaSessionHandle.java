package app.overlay;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The YouTube TV media session as the root companion reports it (PlaybackLease.handler): its
 * session id, the lease that commands must carry, the last snapshot and state, and the callbacks
 * that PlayerUtil.getMediaSessions notifies when the state changes. Commands go through
 * PlaybackController kind 1 (PlaybackLease.dispatchCommand).
 */
public final class MediaSessionHandle implements MediaSessionBridge {
    public final String sessionId;
    public final String expectedLease;
    public volatile PlaybackSnapshot callbackRegistry;
    public volatile PlaybackState state;
    public final Map<MediaController.Callback, Handler> callbacks = new ConcurrentHashMap<>();
    public final PlaybackController playbackController;

    public MediaSessionHandle(String sessionId, String expectedLease) {
        this.sessionId = sessionId;
        this.expectedLease = expectedLease;
        this.playbackController = new PlaybackController(this, 1);
    }

    @Override
    public Object getMetadata() {
        return this.sessionId;
    }

    @Override
    public String getStatusText() {
        return "com.google.android.youtube.tv";
    }

    /** Drops the callback, as MediaControllerAdapter does. */
    @Override
    public void registerCallback(MediaController.Callback callback) {
        this.callbacks.remove(callback);
    }

    @Override
    public PlaybackState getPlaybackState() {
        return this.state;
    }

    @Override
    public PlaybackController getPlaybackInfo() {
        return this.playbackController;
    }

    @Override
    public void setSessionCallback(SessionPlaybackCallback callback, Handler handler) {
        this.callbacks.put(callback, handler);
    }

    @Override
    public PlaybackSnapshot getController() {
        return this.callbackRegistry;
    }
}
