/*
 * Enters or leaves a fullscreen display of a given view, chosen by kind: 0 enters and any other
 * value exits. Entering saves the WebView's visibility, the window flags and the focused view into
 * the shared FullscreenHelper. It then wraps the view in a black full-size FrameLayout added to
 * the helper's container and hides the WebView. Exiting reads those saved fields back, removes
 * both layouts, restores visibility and the fullscreen flag, runs the helper's exit handler and
 * returns focus, so it depends on state written by an earlier enter.
 */
package app.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FullscreenCallback extends Lambda implements ValueHandler {
    public final int kind;
    public final FullscreenHelper state;

    public FullscreenCallback(FullscreenHelper fullscreenHelper, int kind) {
        super(1);
        this.kind = kind;
        this.state = fullscreenHelper;
    }

    @Override
    public final Object invoke(Object obj) {
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, used for width and height of both layouts
        // added below.
        int i = -1;
        switch (this.kind) {
            case 0:
                View view = (View) obj;
                Intrinsics.checkNotNullParameter(view, "view");
                // A view that still has a parent is rejected up front, since adding it to the new
                // wrapper would fail while it is attached elsewhere.
                if (view.getParent() != null) {
                    throw new IllegalArgumentException("Fullscreen view already attached".toString());
                }
                FullscreenHelper fullscreenHelper = this.state;
                // These three values are recorded before anything changes so the exit branch can
                // put them back.
                fullscreenHelper.savedVisibility = fullscreenHelper.webView.getVisibility();
                Window window = fullscreenHelper.window;
                fullscreenHelper.savedFlags = window.getAttributes().flags;
                FrameLayout frameLayout = fullscreenHelper.container;
                fullscreenHelper.focusedView = frameLayout.findFocus();
                FrameLayout fullscreenLayout = new FrameLayout(frameLayout.getContext());
                // -16777216 is opaque black as an ARGB int.
                fullscreenLayout.setBackgroundColor(-16777216);
                fullscreenLayout.setFocusableInTouchMode(true);
                // 262144 is FOCUS_AFTER_DESCENDANTS: children get the chance to take focus before
                // the wrapper itself.
                fullscreenLayout.setDescendantFocusability(262144);
                // Stored so the exit branch knows which wrapper to remove.
                fullscreenHelper.placeholder = fullscreenLayout;
                fullscreenLayout.addView(view, new FrameLayout.LayoutParams(i, i));
                frameLayout.addView(fullscreenLayout, new FrameLayout.LayoutParams(i, i));
                // FLAG_FULLSCREEN is cleared on exit only if it was not already set
                // before entering.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WebView webView = fullscreenHelper.webView;
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
                webView.setVisibility(View.INVISIBLE);
                // If the fullscreen view cannot take focus, the focusable wrapper takes it
                // instead.
                if (view.requestFocus()) {
                    return Unit.INSTANCE;
                }
                fullscreenLayout.requestFocus();
                return Unit.INSTANCE;
            default:
                View fullscreenView = (View) obj;
                Intrinsics.checkNotNullParameter(fullscreenView, "view");
                FullscreenHelper helper = this.state;
                ViewGroup viewGroup = helper.placeholder;
                View focusTarget = helper.webView;
                // Cleared before the removals, so a second exit finds null and skips both
                // removeView calls.
                helper.placeholder = null;
                if (viewGroup != null) {
                    // Each restore step has its own try, so one failure does not stop the steps
                    // after it.
                    try {
                        viewGroup.removeView(fullscreenView);
                    } catch (Exception ignored) {
                    }
                }
                if (viewGroup != null) {
                    try {
                        helper.container.removeView(viewGroup);
                    } catch (Exception ignored) {
                    }
                }
                try {
                    focusTarget.setVisibility(helper.savedVisibility);
                } catch (Exception ignored) {
                }
                try {
                    // 1024 is the same FLAG_FULLSCREEN bit that was added on entry.
                    if ((helper.savedFlags & 1024) == 0) {
                        helper.window.clearFlags(1024);
                    }
                } catch (Exception ignored) {
                }
                try {
                    helper.exitHandler.invoke();
                } catch (Exception ignored) {
                }
                // Focus returns to the view that had it before entry, or to the WebView when none
                // was recorded.
                View previousFocus = helper.focusedView;
                if (previousFocus != null) {
                    focusTarget = previousFocus;
                }
                helper.focusedView = null;
                try {
                    focusTarget.requestFocus();
                } catch (Exception ignored) {
                }
                return Unit.INSTANCE;
        }
    }
}
