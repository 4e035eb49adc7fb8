package app.overlay;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Ref;

/**
 * Tracks the buffered percentage of an inline video and starts it once it is prepared and enough
 * of it (min_buffer seconds) is buffered.
 */
public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final Ref.IntRef bufferedPct;
    public final Ref.BooleanRef ready;
    public final double minBuffer;
    public final Ref.ObjectRef dataSource;
    public final Ref.BooleanRef started;
    public final PlayerSurface entry;

    public BufferingListener(Ref.IntRef bufferedPct, Ref.BooleanRef ready, double minBuffer, Ref.ObjectRef dataSource, Ref.BooleanRef started, PlayerSurface entry) {
        this.bufferedPct = bufferedPct;
        this.ready = ready;
        this.minBuffer = minBuffer;
        this.dataSource = dataSource;
        this.started = started;
        this.entry = entry;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        this.bufferedPct.element = percent;
        if (this.ready.element && VideoSurfaceListener.isBufferedEnough(this.minBuffer, this.dataSource, this.bufferedPct, mediaPlayer)) {
            VideoSurfaceListener.startIfReady(this.started, this.ready, this.entry, mediaPlayer);
        }
    }
}
