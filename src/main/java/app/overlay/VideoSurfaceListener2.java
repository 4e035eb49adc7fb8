/*
 * Starts muted, non-looping playback of the owner's video file once its TextureView surface
 * exists, and releases the player when the surface goes away. The player and Surface are stored on
 * the VideoHolder, whose listeners take over after the asynchronous prepare.
 */
package app.overlay;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;

public final class VideoSurfaceListener2 implements TextureView.SurfaceTextureListener {
    public final VideoHolder owner;

    public VideoSurfaceListener2(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Intrinsics.checkNotNullParameter(st, "st");
        VideoHolder videoHolder = this.owner;
        File file = videoHolder.videoFile;
        // Without a videoFile, no player is created and the surface stays empty.
        if (file != null) {
            try {
                MediaPlayer player = new MediaPlayer();
                videoHolder.player = player;
                Surface surface = new Surface(st);
                videoHolder.surface = surface;
                player.setSurface(surface);
                player.setDataSource(file.getAbsolutePath());
                player.setVolume(0.0f, 0.0f);
                player.setLooping(false);
                player.setOnErrorListener(new MediaErrorListener(videoHolder));
                player.setOnCompletionListener(new PlaybackCompletionListener(videoHolder));
                player.setOnVideoSizeChangedListener(new VideoSizeListener2(videoHolder));
                player.setOnPreparedListener(new PlaybackPreparedListener(videoHolder));
                // prepareAsync returns at once, and PlaybackPreparedListener receives the prepared
                // player. Any exception during setup is passed to onError prefixed with "start: ".
                player.prepareAsync();
            } catch (Throwable t) {
                videoHolder.onError("start: " + t);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Intrinsics.checkNotNullParameter(st, "st");
        // Returning true lets the TextureView release the SurfaceTexture once the player is
        // released.
        this.owner.releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        Intrinsics.checkNotNullParameter(st, "st");
        // A new surface size only reapplies the owner's transform.
        this.owner.applyTransform();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        Intrinsics.checkNotNullParameter(st, "st");
    }
}
