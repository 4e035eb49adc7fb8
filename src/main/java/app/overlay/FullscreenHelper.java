/*
 * Holds the views, window and saved state that two FullscreenCallback instances read and write,
 * and pairs them in a PendingCallback with the enter callback (kind 0) first and the exit callback
 * (kind 1) second. exit() only calls dispatch on that PendingCallback, which decides what runs.
 */
package app.overlay;

import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import kotlin.jvm.functions.Function0;

public final class FullscreenHelper {
    public final FrameLayout container;
    public final Function0 exitHandler;
    public View focusedView;
    public FrameLayout placeholder;
    public int savedFlags;
    public int savedVisibility;
    public final PendingCallback toggler;
    public final WebView webView;
    public final Window window;

    public FullscreenHelper(FrameLayout container, WebView web, Window window, MainActivityTask3 mainActivityTask3) {
        this.container = container;
        this.webView = web;
        this.window = window;
        this.exitHandler = mainActivityTask3;
        this.toggler = new PendingCallback(new FullscreenCallback(this, 0), new FullscreenCallback(this, 1));
    }

    public final void exit() {
        this.toggler.dispatch();
    }
}
