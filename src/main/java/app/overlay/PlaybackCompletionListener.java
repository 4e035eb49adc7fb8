package app.overlay;

import android.media.MediaPlayer;

import h.a_2;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoHolder owner;

    public PlaybackCompletionListener(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        a_2.g(this.owner, "this$0");
        this.owner.prepared = true;
    }
}
