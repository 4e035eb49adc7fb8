/*
 * Handles a MediaPlayer error for the video with this id. It posts a BackgroundTask tagged
 * error_<what>_<extra> to the owner's retryAction handler and then calls stopVideo for the same
 * id. Returning true marks the error as handled, so MediaPlayer does not go on to call its
 * completion listener.
 */
package app.overlay;

import android.media.MediaPlayer;
import android.os.Handler;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoOverlay owner;
    public final String id;

    public PlayerErrorListener(VideoOverlay videoOverlay, String str) {
        this.owner = videoOverlay;
        this.id = str;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        VideoOverlay videoOverlay = this.owner;
        Intrinsics.checkNotNullParameter(videoOverlay, "this$0");
        String str = this.id;
        Intrinsics.checkNotNull(str);
        BackgroundTask task = new BackgroundTask(videoOverlay, str, "error_" + what + "_" + extra, 3);
        ((Handler) videoOverlay.retryAction).post(task);
        videoOverlay.stopVideo(str, 0);
        return true;
    }
}
