package app.common;

import android.webkit.WebChromeClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Completion of an HTML5 fullscreen request (kind 3): tells the page's WebChromeClient callback
 * that the custom view is hidden. PendingCallback runs it through invoke(), other callers through run().
 */
public final class StringUtil implements Runnable, Function0 {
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
    public final Object invoke() {
        run();
        return Unit.INSTANCE;
    }
}
