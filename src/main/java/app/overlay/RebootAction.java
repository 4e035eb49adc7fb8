package app.overlay;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Kind 1 starts a reboot. Every other kind dismisses the panel with (true, true).
 */
public final class RebootAction extends Lambda implements Function0 {
    public final int kind;
    public final OverlayMenu screen;

    public RebootAction(OverlayMenu diagnosticsPanel, int kind) {
        super(0);
        this.kind = kind;
        this.screen = diagnosticsPanel;
    }

    @Override
    public final Object invoke() {
        // Any throwable, including checked JSONException from put, is rethrown unchanged.
        try {
            switch (this.kind) {
                case 0:
                    this.screen.dismiss(true, true);
                    return Unit.INSTANCE;
                case 1:
                    OverlayMenu panel = this.screen;
                    String method = OverlayMenu.appMenuConfig().optString("reboot_method", "signal");
                    String rawSignal = OverlayMenu.appMenuConfig().optString("reboot_signal", "com.android.tv.settings.REBOOT_DEVICE");
                    Intrinsics.checkNotNullExpressionValue(rawSignal, "optString(...)");
                    String signal = StringsKt.trim(rawSignal).toString();
                    // Only known reboot broadcasts are allowed.
                    if (!SetsKt.setOf("com.android.tv.settings.REBOOT_DEVICE", "android.intent.action.REBOOT").contains(signal)) {
                        // A signal outside the allowed set becomes empty, which later sends the
                        // flow down the non-broadcast branch.
                        signal = null;
                    }
                    if (signal == null) {
                        signal = "";
                    }
                    String rawPackage = OverlayMenu.appMenuConfig().optString("reboot_package", "com.android.tv.settings");
                    Intrinsics.checkNotNullExpressionValue(rawPackage, "optString(...)");
                    String packageName = StringsKt.trim(rawPackage).toString();
                    // An empty package name is allowed and kept. Any unlisted value falls back to
                    // the settings package.
                    if (!SetsKt.setOf("com.android.tv.settings", "android", "").contains(packageName)) {
                        packageName = null;
                    }
                    if (packageName == null) {
                        packageName = "com.android.tv.settings";
                    }
                    // "power" mode ignores the configured method, signal and package.
                    boolean equals = panel.rebootMode().equals("power");
                    Handler handler = panel.mainHandler;
                    Activity activity = panel.hostActivity;
                    Function2 logger = panel.storage;
                    if (equals) {
                        JSONObject put = new JSONObject().put("method", "power");
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        logger.invoke("menu_reboot", put);
                        ViewGroup scrim = panel.showScrim();
                        // The dismiss count is read before the delays and handed to both scheduled
                        // tasks.
                        int dismissCount = panel.dismissCount;
                        StatusIconView statusIconView = new StatusIconView(activity, PlayerUtil.isDarkTheme(), PlayerConfig.parseAppearanceColor("accent", "#22C55E"));
                        statusIconView.update(StartupStep.REBOOT, HintKind.IND, OverlayMenu.menuMessage("rebooting", "Rebooting…"), OverlayMenu.menuMessage("reboot_q_note", "The screen is dark for about one minute, then Vistaplay starts by itself."));
                        scrim.addView(statusIconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // The two steps run 900 ms and 12 s after the scrim is shown.
                        handler.postDelayed(new RebootTask(dismissCount, panel, 1), 900L);
                        handler.postDelayed(new RebootTask(dismissCount, panel, 2), 12000L);
                    } else {
                        JSONObject put = new JSONObject().put("method", method).put("signal", signal);
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        logger.invoke("menu_reboot", put);
                        // The broadcast path runs only for method "signal" with a permitted
                        // signal. Anything else dismisses the panel and runs menu task 2 after 700
                        // ms.
                        if (!Intrinsics.areEqual(method, "signal") || signal.length() == 0) {
                            panel.dismiss(false, false);
                            handler.postDelayed(new MenuActionTask(panel, 2), 700L);
                        } else {
                            ViewGroup scrim2 = panel.showScrim();
                            int dismissCount2 = panel.dismissCount;
                            StatusIconView statusIconView2 = new StatusIconView(activity, PlayerUtil.isDarkTheme(), PlayerConfig.parseAppearanceColor("accent", "#22C55E"));
                            statusIconView2.update(StartupStep.REBOOT, HintKind.IND, OverlayMenu.menuMessage("rebooting", "Rebooting…"), OverlayMenu.menuMessage("reboot_q_note", "The screen is dark for about one minute, then Vistaplay starts by itself."));
                            scrim2.addView(statusIconView2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            // This uses the same 900 ms / 12 s schedule. The first task gets the
                            // package, and the second gets the status view.
                            handler.postDelayed(new HelpQrTask(dismissCount2, panel, signal, packageName, 1), 900L);
                            handler.postDelayed(new HelpQrTask(dismissCount2, panel, statusIconView2, signal, 2), 12000L);
                        }
                    }
                    return Unit.INSTANCE;
                case 2:
                    this.screen.dismiss(true, true);
                    return Unit.INSTANCE;
                case 3:
                    this.screen.dismiss(true, true);
                    return Unit.INSTANCE;
                case 4:
                    this.screen.dismiss(true, true);
                    return Unit.INSTANCE;
                default:
                    this.screen.dismiss(true, true);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
