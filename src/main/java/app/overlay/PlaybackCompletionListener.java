/*
 * MediaPlayer completion callback that sets its VideoHolder's prepared flag to true when playback
 * reaches the end; it does nothing else.
 */
package app.overlay;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;


public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoHolder owner;

    public PlaybackCompletionListener(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(this.owner, "this$0");
        this.owner.prepared = true;
    }
}
