package app.overlay;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * On the first rendered frame of an inline video, fades its container in and sends the page a
 * "playing" event through window.nvNativeVideoEvent.
 */
public final class InfoListener implements MediaPlayer.OnInfoListener {
    public final PlayerSurface entry;
    public final VideoOverlay owner;
    public final FrameLayout container;
    public final String id;

    public InfoListener(PlayerSurface entry, VideoOverlay owner, FrameLayout container, String id) {
        this.entry = entry;
        this.owner = owner;
        this.container = container;
        this.id = id;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !this.entry.prepared) {
            VideoOverlay.animateAlpha(this.container, 1.0f, 300L, null);
            ((Handler) this.owner.retryAction).post(new BackgroundTask(this.owner, this.id, "playing", 3));
        }
        return false;
    }
}
