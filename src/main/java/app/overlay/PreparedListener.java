package app.overlay;

import android.media.MediaPlayer;
import android.os.Handler;

import kotlin.jvm.internal.Ref;

/**
 * Marks an inline video ready once prepared and, when enough is buffered already, posts its start
 * (PlayerTask kind 2) on the overlay's handler. Otherwise BufferingListener starts it later.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final Ref.BooleanRef ready;
    public final VideoOverlay owner;
    public final double minBuffer;
    public final Ref.ObjectRef dataSource;
    public final Ref.IntRef bufferedPct;
    public final Ref.BooleanRef started;
    public final PlayerSurface entry;

    public PreparedListener(Ref.BooleanRef ready, VideoOverlay owner, double minBuffer, Ref.ObjectRef dataSource, Ref.IntRef bufferedPct, Ref.BooleanRef started, PlayerSurface entry) {
        this.ready = ready;
        this.owner = owner;
        this.minBuffer = minBuffer;
        this.dataSource = dataSource;
        this.bufferedPct = bufferedPct;
        this.started = started;
        this.entry = entry;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.ready.element = true;
        if (VideoSurfaceListener.isBufferedEnough(this.minBuffer, this.dataSource, this.bufferedPct, mediaPlayer)) {
            ((Handler) this.owner.retryAction).post(new PlayerTask(mediaPlayer, this.started, this.ready, this.entry, 2));
        }
    }
}
