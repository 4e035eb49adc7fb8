/*
 * MediaPlayer prepared callback that starts playback at once and then sets its VideoHolder's
 * released flag to true.
 */
package app.overlay;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;


public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoHolder owner;

    public PlaybackPreparedListener(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(this.owner, "this$0");
        mediaPlayer.start();
        this.owner.released = true;
    }
}
