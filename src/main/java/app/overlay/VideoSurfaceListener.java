/*
 * Starts video playback once a TextureView's surface exists. It builds a MediaPlayer on that
 * surface, sets source, looping and volume, and attaches buffering, prepared, size, info and error
 * listeners, then prepares asynchronously. The buffering and prepared listeners share started,
 * ready and buffered-percent holders. Any exception during setup posts a BackgroundTask tagged
 * error_start and stops the video. The static helpers gate playback: isBufferedEnough checks that
 * enough of a remote source is buffered, and startIfReady starts the player at most once after
 * readiness.
 */
package app.overlay;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final double duration;
    public final Ref.ObjectRef dataSource;
    public final FrameLayout container;
    public final int height;
    public final boolean looping;
    public final boolean muted;
    public final VideoOverlay owner;
    public final String id;
    public final TextureView textureView;
    public final PlayerSurface source;
    public final int width;

    public VideoSurfaceListener(PlayerSurface source, VideoOverlay owner, Ref.ObjectRef dataSource, boolean looping, boolean muted, String id, double duration, TextureView textureView, int width, int height, FrameLayout container) {
        this.source = source;
        this.owner = owner;
        this.dataSource = dataSource;
        this.looping = looping;
        this.muted = muted;
        this.id = id;
        this.duration = duration;
        this.textureView = textureView;
        this.width = width;
        this.height = height;
        this.container = container;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
        String str = this.id;
        VideoOverlay videoOverlay = this.owner;
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        PlayerSurface playerSurface = this.source;
        // When playerSurface is already marked prepared, no new Surface or MediaPlayer is created.
        if (playerSurface.prepared) {
            return;
        }
        try {
            // Surface and player are stored on playerSurface before the calls that can throw, so
            // they stay reachable there even if setup fails partway.
            playerSurface.surface = new Surface(surfaceTexture);
            MediaPlayer mediaPlayer = new MediaPlayer();
            playerSurface.player = mediaPlayer;
            mediaPlayer.setSurface(playerSurface.surface);
            // The URI is read from the shared reference's element at this moment; later changes to
            // it do not change this player's source.
            mediaPlayer.setDataSource(((FrameLayout) videoOverlay.container).getContext(), Uri.parse((String) this.dataSource.element));
            mediaPlayer.setLooping(this.looping);
            // Volume is changed only when muted; otherwise the player keeps its default volume.
            if (this.muted) {
                mediaPlayer.setVolume(0.0f, 0.0f);
            }
            // These three holders go to both the buffering and the prepared listener, so each sees
            // updates made by the other.
            Ref.BooleanRef started = new Ref.BooleanRef();
            Ref.BooleanRef ready = new Ref.BooleanRef();
            Ref.IntRef bufferedPct = new Ref.IntRef();
            BufferingListener bufferingListener = new BufferingListener(bufferedPct, ready, this.duration, this.dataSource, started, this.source);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnPreparedListener(new PreparedListener(ready, this.owner, this.duration, this.dataSource, bufferedPct, started, this.source));
            mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this.owner, this.textureView, this.width, this.height));
            mediaPlayer.setOnInfoListener(new InfoListener(this.source, this.owner, this.container, this.id));
            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this.owner, this.id));
            // prepareAsync returns at once; readiness is reported later through the prepared
            // listener.
            mediaPlayer.prepareAsync();
        } catch (Exception unused) {
            Intrinsics.checkNotNullExpressionValue(str, "$id");
            BackgroundTask task = new BackgroundTask(videoOverlay, str, "error_start", 3);
            ((Handler) videoOverlay.retryAction).post(task);
            videoOverlay.stopVideo(str, 0);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        // Returning true lets the system release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
    }

    public static final boolean isBufferedEnough(double d, Ref.ObjectRef dataSource, Ref.IntRef bufferedPct, MediaPlayer mediaPlayer) {
        int i;
        try {
            // If getDuration throws, -1 is used, which skips the buffer check and returns true.
            i = mediaPlayer.getDuration();
        } catch (Exception unused) {
            i = -1;
        }
        // for remote sources, wait until the buffered part covers d seconds (or the whole clip)
        if (!(d <= 0.0d) && i > 0) {
            Object element = dataSource.element;
            Intrinsics.checkNotNullExpressionValue(element, "element");
            if (((String) element).startsWith("http")) {
                int percent = bufferedPct.element;
                if (percent < 100) {
                    long total = i;
                    // percent * total is computed as long. Example: duration 20000 ms at 40% gives
                    // 8000 ms buffered. With d = 5, 5000 ms is needed and the result is true. With
                    // d = 30, the need is capped at 20000 and the result is false.
                    long buffered = percent * total / 100;
                    long needed = (long) (d * 1000);
                    if (buffered < (needed <= total ? needed : total)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static final void startIfReady(Ref.BooleanRef started, Ref.BooleanRef ready, PlayerSurface playerSurface, MediaPlayer mediaPlayer) {
        // started is set before start() is called, so a start that throws is not retried by later
        // calls.
        if (!started.element && ready.element && !playerSurface.prepared) {
            started.element = true;
            try {
                mediaPlayer.start();
            } catch (Exception unused) {
            }
        }
    }
}
