package app.common;

import android.webkit.WebChromeClient;

import kotlin.Unit;

/**
 * Completion of an HTML5 fullscreen request (kind 3): tells the page's WebChromeClient callback
 * that the custom view is hidden. PendingCallback runs it through a(), other callers through run().
 */
public final class StringUtil implements Runnable, g.a_2 {
    public final int kind;
    public final WebChromeClient.CustomViewCallback callback;

    public StringUtil(int kind, WebChromeClient.CustomViewCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.callback.onCustomViewHidden();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final Object a() {
        run();
        return Unit.INSTANCE;
    }
}
