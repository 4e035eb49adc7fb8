/*
 * Pins a view's scroll position at the origin, scrolling back to (0, 0) whenever a scroll change
 * leaves it elsewhere.
 */
package app.overlay;

import android.view.View;

import no.noviera.player.MainActivity;

public final class ScrollResetListener implements View.OnScrollChangeListener {
    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = MainActivity.currentActivity;
        if (scrollX != 0 || scrollY != 0) {
            view.scrollTo(0, 0);
        }
    }
}
