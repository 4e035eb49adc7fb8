package app.overlay;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;

/**
 * Access to one media session. Session callbacks are delivered on the supplied Handler.
 */
public interface MediaSessionBridge {

    Object getMetadata();

    String getStatusText();

    public void registerCallback(MediaController.Callback callback);

    public PlaybackState getPlaybackState();

    public PlaybackController getPlaybackInfo();

    void setSessionCallback(SessionPlaybackCallback callback, Handler handler);

    public PlaybackSnapshot getController();
}
