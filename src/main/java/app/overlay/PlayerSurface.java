package app.overlay;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * One inline native video of VideoOverlay's players map. sourceUrl is the map key (the video id).
 * prepared is set once the video is being stopped, so a second stop and a late surface do nothing.
 */
public final class PlayerSurface {
    public final String sourceUrl;
    public final FrameLayout container;
    public final TextureView textureView;
    public MediaPlayer player;
    public Surface surface;
    public boolean prepared;

    public PlayerSurface(String id, FrameLayout container, TextureView textureView) {
        this.sourceUrl = id;
        this.container = container;
        this.textureView = textureView;
    }
}
