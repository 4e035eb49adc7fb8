package app.overlay;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Owns one MediaPlayer and the Surface it draws into on a TextureView. All teardown goes through
 * releasePlayer, so the player and the surface are always freed together.
 */
public final class VideoHolder {
    public final View host;
    public final Function1 log;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public File videoFile;
    public TextureView videoView;
    public MediaPlayer player;
    public Surface surface;
    public FiBox box = FiBox.DEFAULT_BOX;
    public float cornerRadius;

    public int videoWidth;
    public int videoHeight;

    public volatile boolean prepared;
    public volatile boolean finished;
    public volatile boolean released;
    public volatile long maxRemaining;

    public VideoHolder(View host, Function1 log) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.log = log;
    }

    /**
     * The finished flag is set before the player is released, so it is already true once teardown
     * starts.
     */
    public final void onError(String detail) {
        finished = true;
        log.invoke("fi video: " + detail);
        releasePlayer();
    }

    // Maps the box from the 1920x1080 (or 1080x1920) design space onto the view, centred.
    public final void applyTransform() {
        TextureView v = videoView;
        if (v == null) return;
        // Does nothing until both the video size and the view size are known. A zero size here
        // would divide by zero in the scale below.
        if (videoWidth <= 0 || videoHeight <= 0
                || v.getWidth() <= 0 || v.getHeight() <= 0) return;

        // A view taller than it is wide uses the 1080x1920 design space; otherwise 1920x1080 is
        // used.
        boolean portrait = v.getHeight() > v.getWidth();
        float designWidth = portrait ? 1080f : 1920f;
        float designHeight = portrait ? 1920f : 1080f;

        // One scale for both axes keeps the design aspect and centres the rest. For example, a
        // 1920x1200 view gives scale 1 and offsetY (1200-1080)/2 = 60.
        float scale = Math.min(
                (float) v.getWidth() / designWidth,
                (float) v.getHeight() / designHeight);
        float offsetX = (v.getWidth() - designWidth * scale) / 2f;
        float offsetY = (v.getHeight() - designHeight * scale) / 2f;

        FiBox videoBox = PlayerUtil.fitBoxAspect(box, videoWidth, videoHeight);

        Matrix matrix = new Matrix();
        // TextureView transforms are relative to the whole view, so the box size is divided by the
        // view size. A full-design box at scale 1 gives a scale of 1.0.
        matrix.setScale(
                (videoBox.right - videoBox.left) * scale / v.getWidth(),
                (videoBox.bottom - videoBox.top) * scale / v.getHeight());
        matrix.postTranslate(
                videoBox.left * scale + offsetX,
                videoBox.top * scale + offsetY);
        v.setTransform(matrix);

        // Corners are clipped only for a positive radius, which scales with the design space.
        if (cornerRadius > 0f) {
            v.setOutlineProvider(new RoundRectOutline(
                    (int) (videoBox.left * scale + offsetX),
                    (int) (videoBox.top * scale + offsetY),
                    (int) (videoBox.right * scale + offsetX),
                    (int) (videoBox.bottom * scale + offsetY),
                    cornerRadius * scale));
            v.setClipToOutline(true);
        }
    }

    public final void releasePlayer() {
        // Keep the longest remaining playback time seen before tearing the player down.
        try {
            MediaPlayer mp = player;
            if (mp != null && !prepared) {
                long duration = mp.getDuration();
                long position = mp.getCurrentPosition();
                if (duration > 0) {
                    maxRemaining = Math.max(maxRemaining, duration - position);
                }
            }
        } catch (Throwable ignore) {
        }
        // Each step has its own try, so a failure in stop or release still frees the surface and
        // clears the fields.
        try {
            MediaPlayer mp = player;
            if (mp != null) {
                try {
                    if (mp.isPlaying()) mp.stop();
                } catch (Throwable ignore) {
                }
                mp.release();
            }
        } catch (Throwable ignore) {
        }
        // The fields are cleared on every call, so a second call finds nulls and does nothing.
        player = null;
        try {
            if (surface != null) surface.release();
        } catch (Throwable ignore) {
        }
        surface = null;
        videoFile = null;
    }

    public final void detachView() {
        releasePlayer();
        TextureView v = videoView;
        if (v == null) return;
        // Clearing the field before removing the view makes a repeated detachView return early.
        videoView = null;
        try {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(v);
        } catch (Throwable ignore) {
        }
    }
}
