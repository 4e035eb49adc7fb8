package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 casts current to ScenePlaylist, so only playlist hosts may use it. Every other mode
 * treats index as an alpha value.
 */
public final class PrepareRunnable implements Runnable {
    public final int mode;
    public final RenderHost current;
    public final int index;
    public final FilmPlayerView owner;

    public PrepareRunnable(RenderHost renderHost, int i, FilmPlayerView filmPlayerView, int i2) {
        this.mode = i2;
        this.current = renderHost;
        this.index = i;
        this.owner = filmPlayerView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = this.index;
                ScenePlaylist scenePlaylist = (ScenePlaylist) this.current;
                Intrinsics.checkNotNullParameter(scenePlaylist, "$cur");
                FilmPlayerView filmPlayerView = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView, "this$0");
                // Prepares the scene after index, not index itself.
                int next = i + 1;
                try {
                    scenePlaylist.prewarmAnimations(next);
                    return;
                } catch (Throwable th) {
                    filmPlayerView.logLine("prepare failed: " + th);
                    return;
                }
            default:
                int i2 = this.index;
                RenderHost renderHost = this.current;
                Intrinsics.checkNotNullParameter(renderHost, "$cur");
                FilmPlayerView filmPlayerView2 = this.owner;
                Intrinsics.checkNotNullParameter(filmPlayerView2, "this$0");
                try {
                    renderHost.setAlpha(i2);
                    return;
                } catch (Throwable th) {
                    filmPlayerView2.logLine("prepare failed: " + th);
                    return;
                }
        }
    }
}
