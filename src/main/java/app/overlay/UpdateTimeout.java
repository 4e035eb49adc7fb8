package app.overlay;

import android.view.ViewGroup;

/**
 * Posted 90 s after "Update now": closes the "Updating" overlay if the menu still shows it.
 */
public final class UpdateTimeout implements Runnable {
    public final OverlayMenu menu;
    public final ViewGroup overlay;
    public final int kind;

    public UpdateTimeout(OverlayMenu menu, ViewGroup overlay, int kind) {
        this.menu = menu;
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (menu.overlayView == overlay) {
            menu.dismiss(true, true);
        }
    }
}
