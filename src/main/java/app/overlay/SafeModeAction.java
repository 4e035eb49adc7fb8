package app.overlay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import no.noviera.player.MainActivity;

/**
 * The kind picks the action. 0 shows the safe-mode screen, 1 reruns the panel action for the
 * layout, and any other value opens the layout directly.
 */
public final class SafeModeAction extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final String layout;

    public SafeModeAction(MainActivity activity, String layout, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity main = this.activity;
                main.hideOverlay(false);
                main.pendingLaunch = "safe";
                OverlayMenu panel = main.getPanel();
                SharedPreferences sharedPreferences = main.prefs;
                // Both reads need prefs to be initialized; otherwise an uninitialized-property
                // exception is thrown.
                if (sharedPreferences != null) {
                    int failures = sharedPreferences.getInt("safe_failures", 0);
                    SharedPreferences sharedPreferences2 = main.prefs;
                    if (sharedPreferences2 != null) {
                        String safe_reason = sharedPreferences2.getString("safe_reason", "");
                        // A missing reason counts as empty and falls through to the "other"
                        // category.
                        if (safe_reason == null) {
                            safe_reason = "";
                        }
                        // The retry and choose tasks are built up front and wrapped by the two
                        // pills below.
                        MainActivityTask3 retryTask = new MainActivityTask3(main, 25);
                        MainActivityTask3 chooseTask = new MainActivityTask3(main, 26);
                        String layout = this.layout;
                        Intrinsics.checkNotNullParameter(layout, "layout");
                        GuideOverlayView root = panel.show(OverlayUi.chooseMenuItems());
                        boolean isDarkTheme = panel.darkTheme;
                        String menuMessage = OverlayMenu.menuMessage("ow_safe", "Safe mode");
                        Activity hostActivity = panel.hostActivity;
                        ViewGroup header = OverlayUi.createHeaderCard(hostActivity, isDarkTheme, menuMessage, "power", true);
                        float scale = panel.scale;
                        ArcProgressView arc = new ArcProgressView(scale, 120.0f, OverlayUi.AMBER, hostActivity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        layoutParams.bottomMargin = (int) (scale * 10.0f);
                        header.addView(arc, layoutParams);
                        String catNote;
                        // The checks are case-sensitive and run in order, so a reason containing
                        // both "gpu" and "crash" reports the gpu note.
                        if (StringsKt.contains(safe_reason, "gpu", false)) {
                            catNote = OverlayMenu.menuMessage("ow_r_gpu", "picture engine lost");
                        } else if (StringsKt.contains(safe_reason, "froz", false)
                                || StringsKt.contains(safe_reason, "freez", false)) {
                            catNote = OverlayMenu.menuMessage("ow_r_freeze", "picture froze");
                        } else if (StringsKt.contains(safe_reason, "crash", false)) {
                            catNote = OverlayMenu.menuMessage("ow_r_crash", "app stopped");
                        } else {
                            catNote = OverlayMenu.menuMessage("ow_r_other", "restarted again and again");
                        }
                        // The template's %s, %d and %r tokens are given with the layout, the
                        // failure count and the category note.
                        TextView label = panel.createLabel(
                                StringsKt.replace(StringsKt.replace(StringsKt.replace(OverlayMenu.menuMessage("ow_safe_note",
                                                        "%s stopped %d times (%r). The TV shows the safe screen until you try again or choose another layout."), "%s", layout, false), "%d", String.valueOf(failures), false), "%r", catNote, false),
                                26.0f, panel.getSecondaryColor(), false);
                        label.setGravity(Gravity.CENTER);
                        label.setLineSpacing(0.0f, 1.3f);
                        header.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        LinearLayout row = new LinearLayout(hostActivity);
                        // 0 is LinearLayout.HORIZONTAL.
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER);
                        View mainPill = OverlayUi.createPill(hostActivity, panel.darkTheme,
                                OverlayMenu.menuMessage("ow_safe_again", "Try again"),
                                new SafeRestartTask(panel, retryTask, 0));
                        View layoutPill = OverlayUi.createPill(hostActivity, panel.darkTheme,
                                OverlayMenu.menuMessage("ow_safe_choose", "Choose a layout"),
                                new SafeRestartTask(panel, chooseTask, 1));
                        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Only the first pill gets an end margin, which puts a 16-unit gap between
                        // the two pills.
                        gap.setMarginEnd((int) (16.0f * panel.scale));
                        row.addView(mainPill, gap);
                        row.addView(layoutPill);

                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.topMargin = (int) (28.0f * panel.scale);
                        header.addView(row, rowParams);

                        root.addView(header, OverlayUi.createCenteredParams(hostActivity, root, 900.0f, 150.0f));
                        // Focus starts on "Try again", so the first confirm press retries.
                        mainPill.requestFocus();
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            // Sets pendingLaunch to the layout itself rather than "safe" before rerunning its
            // panel action.
            case 1:
                MainActivity mainActivity = this.activity;
                mainActivity.hideOverlay(false);
                String layout2 = this.layout;
                mainActivity.pendingLaunch = layout2;
                OverlayMenu panel2 = mainActivity.getPanel();
                Intrinsics.checkNotNullParameter(layout2, "k");
                panel2.runAction(layout2, panel2.itemTitle(layout2));
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.hideOverlay(false);
                mainActivity2.openLayout(this.layout);
                return Unit.INSTANCE;
        }
    }
}
