package app.overlay;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;

/**
 * Fills the w×h rectangle of an inline video with the video, centred and cropped (the TextureView
 * transform keeps the video's aspect).
 */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoOverlay owner;
    public final TextureView textureView;
    public final int width;
    public final int height;

    public VideoSizeListener(VideoOverlay owner, TextureView textureView, int width, int height) {
        this.owner = owner;
        this.textureView = textureView;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float scale = Math.max((float) this.width / videoWidth, (float) this.height / videoHeight);
        Matrix matrix = new Matrix();
        // The view stretches the video to its own size, so the transform scales each axis back to
        // the video's aspect at the crop scale, around the centre.
        matrix.setScale(videoWidth * scale / this.width, videoHeight * scale / this.height, this.width / 2.0f, this.height / 2.0f);
        this.textureView.setTransform(matrix);
    }
}
