/*
 * MediaPlayer size callback that stores the new video width and height on its VideoHolder, both
 * before calling applyTransform, so that call sees the updated pair.
 */
package app.overlay;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;


public final class VideoSizeListener2 implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoHolder owner;

    public VideoSizeListener2(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Intrinsics.checkNotNullParameter(this.owner, "this$0");
        this.owner.videoWidth = width;
        this.owner.videoHeight = height;
        this.owner.applyTransform();
    }
}
