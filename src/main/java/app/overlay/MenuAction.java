/*
 * Builds and runs the overlay menu's actions as a single zero-argument callback whose behaviour is
 * chosen by an integer kind fixed at construction. Kind 0 treats the first value as an action name
 * and the second as the OverlayMenu, then replaces the menu with a card for support, reboot, ADB,
 * diagnostics, sleep, restart or, for any other name, About. The About card's update pill holds a
 * kind 1 instance that reads update info from a shared Ref, and that instance builds a kind 2
 * instance which reports the update, shows a progress screen and starts the download. Kind 3 hands
 * a surface to a video overlay, and any other kind looks up a cached bitmap. Cards that need slow
 * data hand their views to a background thread, along with the menu's dismiss count read when the
 * card is shown.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.RunAgainAction;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Overlay menu actions; {@link #kind} selects which one runs.
 */
public final class MenuAction extends Lambda<Object> implements Function0<Object> {
    /**
     * Selects the branch of invoke: 0 is a named menu action, 1 is the update pill, 2 is the
     * install step, 3 is a surface hand-off, and any other value is a bitmap lookup.
     */
    public final int kind;
    /**
     * Holds a different type for each kind: an action name String (0), a Ref.ObjectRef of update
     * JSON (1), the update JSONObject (2), a VideoOverlay (3) or a KeyLookup (other kinds). invoke
     * casts it without checking, so a mismatched pair fails with ClassCastException.
     */
    public final Object first;
    /**
     * Paired with first, and also cast without checking: an OverlayMenu for kinds 0 to 2, a
     * PlayerSurface for kind 3, and a ScenePlaylist otherwise.
     */
    public final Object second;

    /**
     * Generic constructor; the caller must pass first and second in the types that the chosen kind
     * expects.
     */
    public MenuAction(Object first, Object second, int kind) {
        // The arity of 0 matches the Function0 contract, because invoke takes no arguments.
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the install step (kind 2) from update info already fetched. Note that the argument
     * order is the reverse of the fields: the menu goes into second and the JSON goes into first.
     */
    public MenuAction(OverlayMenu overlayMenu, JSONObject updateInfo) {
        super(0);
        this.kind = 2;
        this.second = overlayMenu;
        this.first = updateInfo;
    }

    /**
     * Runs the selected branch on the calling thread. Kinds 0 to 3 return Unit, and other kinds
     * return the cached bitmap or null.
     */
    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // The try exists because JSONObject.put declares the checked JSONException. Any such
        // failure is rethrown unchanged through sneakyThrow instead of being wrapped.
        try {
            switch (this.kind) {
                case 0: {
                    String action = (String) this.first;
                    OverlayMenu menu = (OverlayMenu) this.second;
                    // The hash only narrows the choice. Each case still compares the full string,
                    // and a different name with the same hash breaks out to the About card below.
                    switch (action.hashCode()) {
                        case -1854767153: {
                            if (!action.equals("support")) {
                                break;
                            }
                            // show replaces the current menu items with a close-only set and
                            // returns the overlay that the card is added to.
                            GuideOverlayView overlay = menu.show(OverlayUi.closeMenuItems());
                            // Read on the UI thread before the worker starts, so the task gets the
                            // count as it stood when this card appeared.
                            int dismissCount = menu.dismissCount;
                            Activity activity = menu.hostActivity;
                            ViewGroup card = OverlayUi.createHeaderCard(activity, menu.darkTheme, OverlayMenu.menuMessage("support", "Support"), "qr", false);
                            LinearLayout row = new LinearLayout(activity);
                            // The QR code sits to the left of the text column.
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            BitGridView qrView = new BitGridView(activity, menu.scale);
                            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Margins are design units times the menu scale, truncated to int. At
                            // scale 1.5, 34 becomes 51 px.
                            qrParams.setMarginEnd((int) (34.0f * menu.scale));
                            row.addView(qrView, qrParams);
                            LinearLayout texts = new LinearLayout(activity);
                            texts.setOrientation(LinearLayout.VERTICAL);
                            texts.addView(menu.createLabel(OverlayMenu.menuMessage("ow_qr_title", "Scan for help"), 38.0f, menu.getTextColor(), true));
                            TextView note = menu.createLabel(OverlayMenu.menuMessage("ow_qr_note", "Opens this screen's help page with the last Diagnostics."), 26.0f, menu.getSecondaryColor(), false);
                            note.setLineSpacing(0.0f, 1.3f);
                            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            noteParams.topMargin = (int) (8.0f * menu.scale);
                            texts.addView(note, noteParams);
                            // Starts empty; the background task started below receives it.
                            TextView statusText = menu.createLabel("", 26.0f, menu.getSecondaryColor(), false);
                            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            statusParams.topMargin = (int) (14.0f * menu.scale);
                            texts.addView(statusText, statusParams);
                            // Width 0 with weight 1 lets the text column take all the width the QR
                            // view leaves over.
                            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The close pill uses RebootAction variant 5. Each card here
                            // passes its own variant number to its close or cancel button.
                            View closePill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("close", "Close"), new RebootAction(menu, 5));
                            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            closeParams.topMargin = (int) (menu.scale * 28.0f);
                            closeParams.gravity = 1;
                            card.addView(closePill, closeParams);
                            // The card is centred in the overlay; 1120 and 130 are the size values
                            // that createCenteredParams receives for this card.
                            overlay.addView(card, OverlayUi.createCenteredParams(activity, overlay, 1120.0f, 130.0f));
                            // Focus goes to Close, so a remote's OK key dismisses the card.
                            closePill.requestFocus();
                            // Fills the QR code and status text off the UI thread
                            new Thread(new HelpQrTask(menu, dismissCount, qrView, statusText)).start();
                            return unit;
                        }
                        case -934938715: {
                            if (!action.equals("reboot")) {
                                break;
                            }
                            GuideOverlayView overlay = menu.show(OverlayUi.chooseMenuItems());
                            String titleKey;
                            String titleDefault;
                            // A rebootMode of "power" picks the box wording for the title; any
                            // other mode asks about the TV.
                            if (menu.rebootMode().equals("power")) {
                                titleKey = "reboot_box_q";
                                titleDefault = "Reboot now?";
                            } else {
                                titleKey = "reboot_q";
                                titleDefault = "Reboot the TV?";
                            }
                            Activity activity = menu.hostActivity;
                            ViewGroup card = OverlayUi.createHeaderCard(activity, menu.darkTheme, OverlayMenu.menuMessage(titleKey, titleDefault), "power", true);
                            // A fixed amber arc, 120 units in size, serves as the card's icon.
                            ArcProgressView arcView = new ArcProgressView(menu.scale, 120.0f, OverlayUi.AMBER, activity);
                            LinearLayout.LayoutParams arcParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            arcParams.gravity = 1;
                            arcParams.bottomMargin = (int) (10.0f * menu.scale);
                            card.addView(arcView, arcParams);
                            TextView note = menu.createLabel(OverlayMenu.menuMessage("reboot_q_note", "The screen is dark for about one minute, then Brightwave starts by itself."), 26.0f, menu.getSecondaryColor(), false);
                            // A line-spacing multiplier of
                            // 1.3 keeps wrapped lines apart.
                            note.setGravity(Gravity.CENTER);
                            note.setLineSpacing(0.0f, 1.3f);
                            card.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            LinearLayout buttons = new LinearLayout(activity);
                            buttons.setOrientation(LinearLayout.HORIZONTAL);
                            buttons.setGravity(Gravity.CENTER);
                            View cancelPill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("cancel", "Cancel"), new RebootAction(menu, 0));
                            // Confirm uses RebootAction variant 1 and Cancel uses variant 0.
                            // This branch only builds the prompt; the reboot runs from the confirm
                            // pill.
                            TextView confirmPill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("confirm", "Reboot"), new RebootAction(menu, 1));
                            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cancelParams.setMarginEnd((int) (menu.scale * 16.0f));
                            buttons.addView(cancelPill, cancelParams);
                            buttons.addView(confirmPill);
                            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            buttonsParams.topMargin = (int) (menu.scale * 28.0f);
                            card.addView(buttons, buttonsParams);
                            overlay.addView(card, OverlayUi.createCenteredParams(activity, overlay, 760.0f, 180.0f));
                            // Focus starts on Cancel, so pressing OK straight away cancels rather
                            // than confirms.
                            cancelPill.requestFocus();
                            return unit;
                        }
                        case 96415: {
                            if (!action.equals("adb")) {
                                break;
                            }
                            // Unlike the other branches, ADB is switched on at once when the item
                            // is chosen; the card only reports the outcome.
                            Context context = menu.hostActivity;
                            // Starts as success and is overwritten by any failure path, so it ends
                            // as adb_enabled, adb_not_allowed or app_error.
                            String result = "adb_enabled";
                            // A result of 0 means PERMISSION_GRANTED. Without the permission, no
                            // setting is touched and the result is adb_not_allowed.
                            if (context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                                try {
                                    // putInt returns false when the value was not stored, and that
                                    // becomes app_error. Only a successful write also tries
                                    // wireless ADB.
                                    if (Settings.Global.putInt(context.getContentResolver(), "adb_enabled", 1)) {
                                        try {
                                            // Wireless ADB is best effort: any failure here is
                                            // swallowed and the result stays adb_enabled.
                                            Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 1);
                                        } catch (Throwable ignored) {
                                        }
                                    } else {
                                        result = "app_error";
                                    }
                                } catch (SecurityException e) {
                                    result = "adb_not_allowed";
                                } catch (Throwable e) {
                                    result = "app_error";
                                }
                            } else {
                                result = "adb_not_allowed";
                            }
                            // The outcome is reported before the card is drawn, so it is recorded
                            // even if building the UI fails.
                            JSONObject report = new JSONObject().put("result", result);
                            menu.storage.report("menu_adb", report);
                            // Any result other than adb_enabled, including adb_not_allowed, shows
                            // the same failure message.
                            boolean enabled = result.equals("adb_enabled");
                            GuideOverlayView overlay = menu.show(OverlayUi.chooseMenuItems());
                            ViewGroup card = OverlayUi.createHeaderCard(menu.hostActivity, menu.darkTheme, OverlayMenu.menuMessage("adb", "Enable ADB"), "info", true);
                            String messageKey;
                            String messageDefault;
                            if (enabled) {
                                messageKey = "adb_done";
                                messageDefault = "ADB is on. This screen can now be reached with adb.";
                            } else {
                                messageKey = "adb_failed";
                                messageDefault = "ADB could not be turned on on this screen.";
                            }
                            TextView message = menu.createLabel(OverlayMenu.menuMessage(messageKey, messageDefault), 26.0f, menu.getSecondaryColor(), false);
                            message.setGravity(Gravity.CENTER);
                            message.setLineSpacing(0.0f, 1.3f);
                            card.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            View closePill = OverlayUi.createPill(context, menu.darkTheme, OverlayMenu.menuMessage("close", "Close"), new RebootAction(menu, 2));
                            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            closeParams.topMargin = (int) (menu.scale * 28.0f);
                            closeParams.gravity = 1;
                            card.addView(closePill, closeParams);
                            overlay.addView(card, OverlayUi.createCenteredParams(context, overlay, 760.0f, 180.0f));
                            closePill.requestFocus();
                            return unit;
                        }
                        case 3083115: {
                            if (!action.equals("diag")) {
                                break;
                            }
                            // Read once. The same value sizes the card, goes to the Run again
                            // action and goes to runDiagnostics, so all three agree even if the
                            // rotation changes later.
                            boolean isRotatedSideways = PlayerHelper.isRotatedSideways();
                            GuideOverlayView overlay = menu.show(OverlayUi.chooseMenuItems());
                            Activity activity = menu.hostActivity;
                            LinearLayout card = OverlayUi.createHeaderCard(activity, menu.darkTheme, OverlayMenu.menuMessage("diag", "Diagnostics"), "diag", false);
                            // The header row is found by its "head" tag. If the header card has no
                            // such row, no header message is added and menu.messageText is left as
                            // it was.
                            LinearLayout head = (LinearLayout) card.findViewWithTag("head");
                            if (head != null) {
                                ViewGroup.LayoutParams headLayoutParams = head.getLayoutParams();
                                LinearLayout.LayoutParams headParams;
                                // Only LinearLayout params have a width that can be stretched
                                // here; any other params type leaves the header at its own width.
                                if (headLayoutParams instanceof LinearLayout.LayoutParams) {
                                    headParams = (LinearLayout.LayoutParams) headLayoutParams;
                                } else {
                                    headParams = null;
                                }
                                if (headParams != null) {
                                    // Stretching the header to match_parent (-1) gives the
                                    // weighted message below room to fill the rest of the row.
                                    headParams.width = -1;
                                    head.setLayoutParams(headParams);
                                }
                                TextView headMessage = menu.createLabel("", 23.0f, menu.getSecondaryColor(), false);
                                headMessage.setSingleLine(true);
                                headMessage.setEllipsize(TextUtils.TruncateAt.END);
                                // Alignment 6 is view-end, so the message sits at the far end of
                                // the header, away from the title.
                                headMessage.setTextAlignment(6);
                                LinearLayout.LayoutParams headMessageParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                                headMessageParams.setMarginStart((int) (menu.scale * 24.0f));
                                head.addView(headMessage, headMessageParams);
                                // Stored on the menu so that code outside this method can reach
                                // this header label.
                                menu.messageText = headMessage;
                            }
                            LinearLayout statusRow = new LinearLayout(activity);
                            statusRow.setOrientation(LinearLayout.HORIZONTAL);
                            statusRow.setGravity(Gravity.CENTER_VERTICAL);
                            // The gauge, the status text, the note and the content layout are all
                            // stored on the menu before runDiagnostics is called, so those fields
                            // refer to this card's views.
                            ProgressRingView gaugeView = menu.gaugeView = new ProgressRingView(activity, menu.scale, menu.darkTheme);
                            LinearLayout.LayoutParams gaugeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            gaugeParams.setMarginEnd((int) (menu.scale * 26.0f));
                            statusRow.addView(gaugeView, gaugeParams);
                            LinearLayout statusTexts = new LinearLayout(activity);
                            statusTexts.setOrientation(LinearLayout.VERTICAL);
                            TextView statusText = menu.statusText = menu.createLabel(OverlayMenu.menuMessage("checking", "Checking\u2026"), 38.0f, menu.getTextColor(), true);
                            TextView noteText = menu.createLabel("", 26.0f, menu.getSecondaryColor(), false);
                            // The note stays on one line and is cut with an ellipsis at the end
                            // instead of growing the card.
                            noteText.setSingleLine(true);
                            noteText.setEllipsize(TextUtils.TruncateAt.END);
                            menu.noteText = noteText;
                            statusTexts.addView(statusText);
                            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            noteParams.topMargin = (int) (menu.scale * 4.0f);
                            statusTexts.addView(noteText, noteParams);
                            statusRow.addView(statusTexts, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            LinearLayout.LayoutParams statusRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            statusRowParams.bottomMargin = (int) (menu.scale * 20.0f);
                            card.addView(statusRow, statusRowParams);
                            LinearLayout contentLayout = new LinearLayout(activity);
                            contentLayout.setOrientation(LinearLayout.VERTICAL);
                            // Starts empty, and the card adds no children to it. Its only other
                            // reference is the menu field.
                            menu.contentLayout = contentLayout;
                            card.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            LinearLayout buttons = new LinearLayout(activity);
                            buttons.setOrientation(LinearLayout.HORIZONTAL);
                            buttons.setGravity(Gravity.CENTER);
                            // Run again gets the rotation read above, so repeated runs use the
                            // same layout choice as the first.
                            TextView againPill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("again", "Run again"), new RunAgainAction(menu, isRotatedSideways));
                            View closePill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("close", "Close"), new RebootAction(menu, 4));
                            LinearLayout.LayoutParams againParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            againParams.setMarginEnd((int) (menu.scale * 18.0f));
                            buttons.addView(againPill, againParams);
                            buttons.addView(closePill);
                            LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            buttonsParams.topMargin = (int) (menu.scale * 20.0f);
                            card.addView(buttons, buttonsParams);
                            // A sideways screen uses 60 instead of 36 for the second size value,
                            // with the same 1580 for the first.
                            overlay.addView(card, OverlayUi.createCenteredParams(activity, overlay, 1580.0f, isRotatedSideways ? 60.0f : 36.0f));
                            closePill.requestFocus();
                            // Called last, after every view it may use is attached and focus is
                            // set.
                            menu.runDiagnostics(isRotatedSideways);
                            return unit;
                        }
                        case 109522647: {
                            if (!action.equals("sleep")) {
                                break;
                            }
                            GuideOverlayView overlay = menu.show(OverlayUi.chooseMenuItems());
                            JSONObject appMenuConfig = OverlayMenu.appMenuConfig();
                            // Default wake time. An empty sleep_wake value also falls back to it,
                            // because only a non-empty configured value replaces it.
                            String wakeTime = "07:00";
                            String configuredWake = appMenuConfig.optString("sleep_wake", "07:00");
                            if (configuredWake.length() != 0) {
                                wakeTime = configuredWake;
                            }
                            MenuItem2[] items = new MenuItem2[4];
                            items[0] = new MenuItem2(OverlayMenu.menuMessage("sl_now", "Screen off now"), 28, "moon");
                            items[1] = new MenuItem2(OverlayMenu.menuMessage("sl_hour", "Off for 1 hour"), 28, "clock");
                            // The "%s" placeholder is filled with the wake time, so a configured
                            // "22:30" becomes "Off until 22:30".
                            items[2] = new MenuItem2(StringsKt.replace(OverlayMenu.menuMessage("sl_until", "Off until %s"), "%s", wakeTime, false), 28, "sunrise");
                            items[3] = new MenuItem2(OverlayMenu.menuMessage("sl_keep", "Keep on"), 28, "tvon");
                            // Converts the fixed four-item array to the List that the card header
                            // and picker use.
                            List list = CollectionsKt.listOf(items);
                            Activity activity = menu.hostActivity;
                            // The header first shows item 0, the "Screen off now" entry, with its
                            // label and icon.
                            ViewGroup card = OverlayUi.createHeaderCard(activity, menu.darkTheme, ((MenuItem2) list.get(0)).label, ((MenuItem2) list.get(0)).icon, true);
                            TextView note = menu.createLabel(OverlayMenu.menuMessage("sl_note", "Screen sleep \u00b7 wakes by itself or with OK"), 23.0f, menu.getSecondaryColor(), false);
                            note.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            noteParams.gravity = 1;
                            card.addView(note, noteParams);
                            int accent = PlayerConfig.parseAppearanceColor("accent", "#22C55E");
                            // The selection callback gets the card and the list, and the chosen
                            // callback gets the menu and the wake time. The last argument picks
                            // the PlayerTask3 variant.
                            PlayerTask3 onSelectionChanged = new PlayerTask3(card, list, 0);
                            PlayerTask3 onChosen = new PlayerTask3(menu, wakeTime, 1);
                            // The picker starts at index 0, so the header and the initial
                            // selection match. The zeros and 3040 are passed to ArcPicker
                            // unexplained and are kept as they are.
                            View picker = new ArcPicker(activity, menu.darkTheme, accent, list, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, onSelectionChanged, null, onChosen, 3040);
                            // The picker fills the overlay. The card is added after it, so it is
                            // drawn above the picker.
                            overlay.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            overlay.addView(card, OverlayUi.createCenteredParams(activity, overlay, 760.0f, 110.0f));
                            // Unlike the other cards, focus goes to the picker so the remote keys
                            // move through the choices.
                            picker.requestFocus();
                            return unit;
                        }
                        case 1097506319: {
                            if (!action.equals("restart")) {
                                break;
                            }
                            // The menu is dismissed first, and the restart task runs 700 ms later
                            // on the main handler.
                            menu.dismiss(false, false);
                            // An empty JSON object is reported; the event name alone marks the
                            // restart.
                            JSONObject report = new JSONObject();
                            menu.storage.report("menu_restart", report);
                            menu.mainHandler.postDelayed(new MenuActionTask(menu, 0), 700L);
                            return unit;
                        }
                        default:
                            break;
                    }
                    // Any other action shows the About card
                    GuideOverlayView overlay = menu.show(OverlayUi.closeMenuItems());
                    int dismissCount = menu.dismissCount;
                    // When sideways, the three info cards stack vertically (orientation 1);
                    // otherwise they sit side by side.
                    boolean isRotatedSideways = PlayerHelper.isRotatedSideways();
                    Activity activity = menu.hostActivity;
                    ViewGroup card = OverlayUi.createHeaderCard(activity, menu.darkTheme, OverlayMenu.menuMessage("about", "About"), "info", false);
                    LinearLayout header = new LinearLayout(activity);
                    header.setOrientation(LinearLayout.HORIZONTAL);
                    header.setGravity(Gravity.CENTER);
                    int green = OverlayUi.GREEN;
                    ArcProgressView arcView = new ArcProgressView(menu.scale, 150.0f, green, activity);
                    LinearLayout.LayoutParams arcParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    arcParams.setMarginEnd((int) (menu.scale * 26.0f));
                    header.addView(arcView, arcParams);
                    LinearLayout headerTexts = new LinearLayout(activity);
                    headerTexts.setOrientation(LinearLayout.VERTICAL);
                    String appLabel = OverlayMenu.menuMessage("ow_ab_app", "brightwave app").toUpperCase(Locale.ROOT);
                    TextView appLabelView = menu.createLabel(appLabel, 23.0f, menu.getSecondaryColor(), false);
                    appLabelView.setLetterSpacing(0.06f);
                    headerTexts.addView(appLabelView);
                    // The version text is a fixed literal in this code, not a value read at run
                    // time.
                    TextView versionView = menu.createLabel("2.0.9", 56.0f, menu.getTextColor(), true);
                    versionView.setIncludeFontPadding(false);
                    headerTexts.addView(versionView);
                    TextView updateStatus = menu.createLabel("", 23.0f, green, false);
                    headerTexts.addView(updateStatus);
                    header.addView(headerTexts);
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    headerParams.bottomMargin = (int) (menu.scale * 22.0f);
                    card.addView(header, headerParams);
                    LinearLayout cards = new LinearLayout(activity);
                    // One flag controls both how the cards are stacked and how addCard sizes each
                    // card.
                    cards.setOrientation(isRotatedSideways ? 1 : 0);
                    String notSet = OverlayMenu.menuMessage("ow_ab_none", "Not set");
                    // The weights 1.0, 1.1 and 0.9 share the row among the three cards when they
                    // sit side by side.
                    LinearLayout screenCard = OverlayMenu.addCard(menu, cards, isRotatedSideways, "tv", OverlayMenu.menuMessage("ow_ab_screen", "This screen"), 1.0f);
                    // Rows created with the "…" placeholder are returned so the background updater
                    // can fill them in later; rows with values known now are not kept.
                    TextView nameRow = OverlayMenu.addRow(menu, screenCard, OverlayMenu.menuMessage("ow_ab_name", "Name"), "\u2026");
                    TextView locationRow = OverlayMenu.addRow(menu, screenCard, OverlayMenu.menuMessage("ow_ab_location", "Location"), "\u2026");
                    TextView layoutRow = OverlayMenu.addRow(menu, screenCard, OverlayMenu.menuMessage("ow_ab_layout", "Layout"), "\u2026");
                    TextView numberRow = OverlayMenu.addRow(menu, screenCard, OverlayMenu.menuMessage("ow_ab_number", "Screen number"), "\u2026");
                    LinearLayout tvCard = OverlayMenu.addCard(menu, cards, isRotatedSideways, "info", OverlayMenu.menuMessage("ow_ab_tv", "This TV"), 1.1f);
                    // Trimming removes the joining space when one of the two parts is empty, so a
                    // blank manufacturer shows only the model.
                    OverlayMenu.addRow(menu, tvCard, OverlayMenu.menuMessage("ow_ab_model", "Model"), StringsKt.trim((CharSequence) Build.MANUFACTURER + " " + Build.MODEL).toString());
                    OverlayMenu.addRow(menu, tvCard, OverlayMenu.menuMessage("ow_ab_android", "Android"), Build.VERSION.RELEASE);
                    OverlayMenu.addRow(menu, tvCard, OverlayMenu.menuMessage("ow_ab_web", "Web engine"), StringsKt.substringBefore(OverlayMenu.webViewVersion(), '.', OverlayMenu.webViewVersion()));
                    TextView gpuRow = OverlayMenu.addRow(menu, tvCard, OverlayMenu.menuMessage("ow_ab_gpu", "Graphics"), "\u2026");
                    LinearLayout serviceCard = OverlayMenu.addCard(menu, cards, isRotatedSideways, "diag", OverlayMenu.menuMessage("ow_ab_service", "Service"), 0.9f);
                    String serverLabel = OverlayMenu.menuMessage("ow_ab_server", "Server");
                    Function0 baseUrlProvider = menu.baseUrlProvider;
                    // A base URL with no scheme parses without a host, and then the raw provider
                    // string is shown. Note that the provider is called a second time in that
                    // case.
                    String host = Uri.parse((String) baseUrlProvider.invoke()).getHost();
                    if (host == null) {
                        host = (String) baseUrlProvider.invoke();
                    }
                    OverlayMenu.addRow(menu, serviceCard, serverLabel, host);
                    String legalName = OverlayMenu.appMenuConfig().optString("legal_name", "");
                    // Company, support and email rows appear only when the config value is
                    // non-empty; missing keys default to empty and are skipped.
                    if (legalName.length() > 0) {
                        OverlayMenu.addRow(menu, serviceCard, OverlayMenu.menuMessage("ow_ab_company", "Company"), legalName);
                    }
                    String supportPhone = OverlayMenu.appMenuConfig().optString("support_phone", "");
                    if (supportPhone.length() > 0) {
                        // U+2066 and U+2069 are the Unicode left-to-right isolate marks. They keep
                        // the phone number's digits in order inside right-to-left text.
                        OverlayMenu.addRow(menu, serviceCard, OverlayMenu.menuMessage("ow_ab_support", "Support"), "\u2066" + supportPhone + "\u2069");
                    }
                    String supportEmail = OverlayMenu.appMenuConfig().optString("support_email", "");
                    if (supportEmail.length() > 0) {
                        OverlayMenu.addRow(menu, serviceCard, OverlayMenu.menuMessage("ow_ab_email", "Email"), "\u2066" + supportEmail + "\u2069");
                    }
                    card.addView(cards, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout buttons = new LinearLayout(activity);
                    buttons.setOrientation(LinearLayout.HORIZONTAL);
                    buttons.setGravity(Gravity.CENTER);
                    // Shared between the background updater and the update pill. The pill's kind 1
                    // action reads whatever the updater has stored in it by the time it is
                    // clicked.
                    Ref.ObjectRef updateInfo = new Ref.ObjectRef();
                    TextView updatePill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("ow_update", "Update now"), new MenuAction(updateInfo, menu, 1));
                    // The pill takes no space until something makes it visible.
                    updatePill.setVisibility(View.GONE);
                    View closePill = OverlayUi.createPill(activity, menu.darkTheme, OverlayMenu.menuMessage("close", "Close"), new RebootAction(menu, 3));
                    LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    updateParams.setMarginEnd((int) (menu.scale * 16.0f));
                    buttons.addView(updatePill, updateParams);
                    buttons.addView(closePill);
                    LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonsParams.topMargin = (int) (menu.scale * 28.0f);
                    card.addView(buttons, buttonsParams);
                    overlay.addView(card, OverlayUi.createCenteredParams(activity, overlay, 1480.0f, 60.0f));
                    closePill.requestFocus();
                    // Gets every placeholder view, the update Ref and the hidden pill, plus the
                    // dismiss count read before the card was built.
                    new Thread(new HardwareInfoUpdater(menu, dismissCount, nameRow, notSet, locationRow, gpuRow, numberRow, layoutRow, updateStatus, arcView, updateInfo, updatePill)).start();
                    return unit;
                }
                case 1: {
                    // Null means no update info has been stored yet, and then the click does
                    // nothing.
                    JSONObject latest = (JSONObject) ((Ref.ObjectRef) this.first).element;
                    if (latest != null) {
                        OverlayMenu menu = (OverlayMenu) this.second;
                        MenuAction install = new MenuAction(menu, latest);
                        // The PIN prompt is used only when both the menu's "update" pin flag and
                        // ChannelOverlay's pin state are set. In every other combination the
                        // install runs immediately.
                        if (OverlayMenu.isPinned("update")) {
                            ChannelOverlay channelRouter = menu.channelRouter;
                            if (ChannelOverlay.isPinned()) {
                                // The menu is closed before the PIN request. The install is
                                // wrapped in DeferredAction variant 2 so it runs only through the
                                // channel router's callback.
                                menu.dismiss(false, false);
                                channelRouter.requestPin(OverlayMenu.menuMessage("ow_update", "Update now"), "update", new DeferredAction(install, 2));
                            } else {
                                install.invoke();
                            }
                        } else {
                            install.invoke();
                        }
                    }
                    return unit;
                }
                case 2: {
                    OverlayMenu menu = (OverlayMenu) this.second;
                    // Without a token nothing happens: no report, no screen and no download.
                    String token = (String) menu.tokenProvider.invoke();
                    if (token != null) {
                        JSONObject latest = (JSONObject) this.first;
                        // optInt returns 0 when latest_code is missing, so the report and the
                        // request then carry version 0.
                        JSONObject report = new JSONObject().put("to", latest.optInt("latest_code"));
                        menu.storage.report("menu_update", report);
                        // The request carries the version code, the version name, the sha256 value
                        // and a fixed download path; campaign_id is always 0.
                        JSONObject request = new JSONObject().put("campaign_id", 0).put("version_code", latest.optInt("latest_code")).put("version_name", latest.optString("latest")).put("sha256", latest.optString("sha256")).put("url", "/player/app-download.php");
                        // An empty item list shows the overlay with no menu entries behind the
                        // progress screen.
                        ViewGroup overlay = menu.show(EmptyList.INSTANCE);
                        // The theme is read fresh from PlayerUtil here rather than from
                        // menu.darkTheme, which the menu cards use.
                        boolean darkTheme = PlayerUtil.isDarkTheme();
                        int accent = PlayerConfig.parseAppearanceColor("accent", "#22C55E");
                        Activity activity = menu.hostActivity;
                        StatusIconView statusIconView = new StatusIconView(activity, darkTheme, accent);
                        String title = OverlayMenu.menuMessage("ow_updating", "Updating brightwave");
                        String note = OverlayMenu.menuMessage("ow_updating_note", "Downloading version %s. Android asks once to confirm, then brightwave starts again.");
                        String latestName = latest.optString("latest");
                        // The note's placeholder gets the version name. With no "latest" key it
                        // becomes the empty string.
                        statusIconView.update(StartupStep.UPDATE, HintKind.IND, title, StringsKt.replace(note, "%s", latestName, false));
                        overlay.addView(statusIconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        String baseUrl = (String) menu.baseUrlProvider.invoke();
                        // The download gets the current base URL and token along with the
                        // serialized request.
                        PlayerHelper.startAppUpdate(activity, baseUrl, token, request.toString());
                        // After 90000 ms, or 90 s, UpdateTimeout variant 0 runs with this overlay,
                        // whether or not the update has finished.
                        menu.mainHandler.postDelayed(new UpdateTimeout(menu, overlay, 0), 90000L);
                    }
                    return unit;
                }
                case 3:
                    ((VideoOverlay) this.first).releaseEntry((PlayerSurface) this.second);
                    return unit;
                default: {
                    String key = ((PlaybackItem) this.first).detail;
                    // A null key skips the cache and returns null. Otherwise the result is
                    // whatever bitmapCache holds for the key, which may also be null.
                    return key != null ? ((ScenePlaylist) this.second).bitmapCache.get(key) : null;
                }
            }
        } catch (JSONException e) {
            // Written as a throw so the compiler sees the branch end, although sneakyThrow itself
            // throws.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T is never checked, so the original checked
        // exception propagates unchanged; the declared return type is never produced.
        throw (T) thrown;
    }
}
