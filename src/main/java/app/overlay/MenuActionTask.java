package app.overlay;

import android.app.Activity;
import android.content.Intent;

import no.noviera.player.RestartActivity;

/**
 * Menu follow-up step. Kind 1 is the menu's auto-dismiss after 3 minutes; kinds 0 ("Restart app")
 * and 2 (reboot_method other than "signal") restart the app through RestartActivity.
 */
public final class MenuActionTask implements Runnable {
    public final OverlayMenu menu;
    public final int kind;

    public MenuActionTask(OverlayMenu menu, int kind) {
        this.menu = menu;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            menu.dismiss(true, true);
            return;
        }
        Activity activity = menu.hostActivity;
        activity.startActivity(new Intent(activity, RestartActivity.class)
                .putExtra("player_pid", android.os.Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
