/*
 * Acts as a single callback class for the main activity, in which the mode number given at
 * construction picks what invoke does. The zero-argument invoke either returns values, such as the
 * base URL, the device token, the root view, the web view or state flags, or carries out UI
 * actions such as reloading, showing menus and building the options card. The two-argument invoke
 * either forwards an event type and its JSON to sendEvent or, in mode 15, switches the playing
 * channel. Mode 5 builds an OverlayMenu and wires fresh instances of this class into it as its URL
 * source, token source, event sink, resume hook and back handler. Each instance keeps only its
 * mode and the activity, so the same mode always acts on live activity fields at call time.
 */
package app.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import no.noviera.player.MainActivity;

import org.json.JSONObject;
import kotlin.collections.MapsKt;

public final class MainActivityTask3 extends Lambda implements Function0, Function2, ValueSource {
    /**
     * Selects the branch in both invoke methods. Modes that are not listed fall to the default
     * branch: in the two-argument form that forwards an event, and in the zero-argument form it
     * hides the overlay.
     */
    public final int mode;
    public final MainActivity activity;

    /**
     * Reports arity 0 to Lambda, for use as a Function0.
     */
    public MainActivityTask3(MainActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Reports arity 2 to Lambda, for use as a Function2. The boolean only picks this overload.
     */
    public MainActivityTask3(MainActivity activity, int mode, boolean z) {
        super(2);
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The arguments are cast without checks, so passing the wrong types raises ClassCastException.
     * Any throwable, including checked JSONException from put, leaves through the catch unchanged.
     */
    @Override
    public Object invoke(Object first, Object second) {
        try {
            switch (this.mode) {
                // Modes 2 and 20 and the default branch behave the same: each forwards the event
                // type and its JSON payload.
                case 2: {
                    String type = (String) first;
                    JSONObject meta = (JSONObject) second;
                    this.activity.sendEvent(type, meta);
                    return Unit.INSTANCE;
                }
                // Channel switch: first is the transition name and second the chosen ListItem. The
                // overlay is hidden, any pending launch is dropped and the item becomes current
                // before the switch is reported with its layout id and the film-player flag.
                case 15: {
                    String transName = (String) first;
                    ListItem item = (ListItem) second;
                    MainActivity main = this.activity;
                    main.hideOverlay(false);
                    main.pendingLaunch = null;
                    main.nowPlaying.current = item;
                    main.mainHandler.post(new TaskRunner(main, null, 5));
                    JSONObject put = new JSONObject().put("layout", item.id).put("film_mode", main.filmPlayerActive);
                    main.sendEvent("channel_switched", put);
                    // Film path, taken only outside safe mode: the scheduled film-end task is
                    // cancelled and both menu and film flags are cleared before the screen turns.
                    if (main.filmPlayerActive && main.prefs.getInt("safe_layout", 0) == 0) {
                        main.mainHandler.removeCallbacks(main.filmEndTask);
                        main.menuOpen = false;
                        main.filmPlayerActive = false;
                        int turn = PlayerHelper.getScreenTurn();
                        int rot0 = PlayerHelper.getMountOffset(item.portrait);
                        MainActivity.turnScreen(main, turn, rot0, transName, item.name);
                        // Turning to the same rotation as the mount offset needs less time. For
                        // example, turn 90 with offset 0 gives 2200 ms, and equal values give 1200
                        // ms; the sum becomes the fetch deadline.
                        long delay = turn == rot0 ? 1200L : 2200L;
                        String tok = main.getDeviceToken();
                        // In this path the package fetch and startPlanFetch both run only when a
                        // token exists. The early return skips the safe-mode cleanup below, which
                        // only matters when safe_layout is non-zero.
                        if (tok != null) {
                            String base = MainActivity.baseUrl();
                            long deadline = System.currentTimeMillis() + delay;
                            PlaybackMode2 playbackMode = main.playerMode;
                            ResultCallback resultCallback = new ResultCallback(main, tok, 1);
                            TemplateLabSupport.fetchPackage(main, base, tok, deadline, playbackMode, resultCallback);
                            main.startPlanFetch();
                        }
                        return Unit.INSTANCE;
                    }
                    // Non-film path, also taken when safe mode is set even if the film player is
                    // active.
                    int turn2 = PlayerHelper.getScreenTurn();
                    int rot0_2 = PlayerHelper.getMountOffset(item.portrait);
                    // Switching channel leaves safe mode
                    if (main.prefs.getInt("safe_layout", 0) != 0) {
                        JSONObject put2 = new JSONObject().put("layout", main.prefs.getInt("safe_layout", 0)).put("why", "channel");
                        main.sendEvent("safe_mode_exit", put2);
                        // commit writes synchronously, so every safe-mode key is gone before the
                        // screen turns and the fetches start.
                        main.prefs.edit().remove("safe_layout").remove("safe_reason").remove("safe_at").remove("safe_seq").remove("safe_failures").remove("safe_reported").remove("safe_hist").commit();
                        // Cancelling the pending safe-mode task and removing the fallback overlay
                        // keeps safe mode from coming back over the new channel. Nulling the field
                        // marks that no overlay is attached.
                        main.mainHandler.removeCallbacks(main.safeModeTask);
                        FrameLayout frameLayout = main.fallbackOverlay;
                        if (frameLayout != null) {
                            ViewGroup viewGroup = main.rootView;
                            viewGroup.removeView(frameLayout);
                        }
                        main.fallbackOverlay = null;
                    }
                    MainActivity.turnScreen(main, turn2, rot0_2, transName, item.name);
                    main.setOverlayProgress(0.2f);
                    String tok2 = main.getDeviceToken();
                    if (tok2 != null) {
                        String base2 = MainActivity.baseUrl();
                        PlaybackMode2 playbackMode2 = main.playerMode;
                        ResultCallback resultCallback2 = new ResultCallback(main, tok2, 2);
                        // A zero deadline here, unlike the computed one in the film path, with
                        // ResultCallback mode 2. startPlanFetch below runs even without a token.
                        TemplateLabSupport.fetchPackage(main, base2, tok2, 0L, playbackMode2, resultCallback2);
                    }
                    main.startPlanFetch();
                    return Unit.INSTANCE;
                }
                case 20: {
                    String type3 = (String) first;
                    JSONObject meta3 = (JSONObject) second;
                    this.activity.sendEvent(type3, meta3);
                    return Unit.INSTANCE;
                }
                default: {
                    String type4 = (String) first;
                    JSONObject meta4 = (JSONObject) second;
                    this.activity.sendEvent(type4, meta4);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only lets the catch block end without a
            // return value.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke() {
        // Modes 0, 10, 13 and 19 all return the base URL, and 1, 11 and 14 the device token. The
        // action modes return Unit.
        switch (this.mode) {
            case 0:
                return MainActivity.baseUrl();
            case 1:
                return this.activity.getDeviceToken();
            case 3: {
                MainActivity main2 = this.activity;
                // The resume hook runs only once the turn has finished. Any exception from the web
                // view is ignored, so a missing page never breaks the caller.
                if (main2.onTurnDone) {
                    try {
                        WebView webView = main2.webView;
                        webView.evaluateJavascript("window.nvAppResume&&window.nvAppResume()", null);
                    } catch (Exception e) {
                    }
                }
                return Unit.INSTANCE;
            }
            case 4:
                return MainActivity.handleBackPress(this.activity);
            // Each call builds a new OverlayMenu rather than reusing one, wiring in modes 0 to 4
            // of this class and ActivityActions 0 and 1.
            case 5: {
                MainActivity main3 = this.activity;
                OverlayLayout overlayLayout = main3.rootView;
                Handler mainHandler = main3.mainHandler;
                MainActivityTask3 baseUrlSource = new MainActivityTask3(main3, 0);
                MainActivityTask3 tokenSource = new MainActivityTask3(main3, 1);
                ChannelOverlay channelOverlay = main3.channels;
                MainActivityTask3 eventSink = new MainActivityTask3(main3, 2, false);
                ActivityActions activityActions = new ActivityActions(main3, 0);
                MainActivityTask3 resumeTask = new MainActivityTask3(main3, 3);
                MainActivityTask3 backTask = new MainActivityTask3(main3, 4);
                ActivityActions activityActions2 = new ActivityActions(main3, 1);
                OverlayMenu panel = new OverlayMenu(main3, overlayLayout, mainHandler, baseUrlSource, tokenSource, channelOverlay, eventSink, activityActions, resumeTask, backTask, activityActions2);
                return panel;
            }
            case 6:
                return this.activity.rootView;
            case 7: {
                // True only while the page's frame, which the screen's turn goes on, is untransformed
                MainActivity main5 = this.activity;
                // fullHdFrame must also be absent; a frame rotated 90 degrees or scaled to 0.5
                // gives false.
                return Boolean.valueOf(main5.fullHdFrame == null && main5.pageFrame.getRotation() == 0.0f && main5.pageFrame.getScaleX() == 1.0f && main5.pageFrame.getScaleY() == 1.0f);
            }
            case 8: {
                MainActivity main6 = this.activity;
                // True only while safe mode is active, the activity is not stopped and film mode
                // is on.
                return Boolean.valueOf(main6.enterSafeMode.active && !main6.stopped && main6.filmMode);
            }
            case 9:
                return this.activity.webView;
            case 10:
                return MainActivity.baseUrl();
            case 11:
                return this.activity.getDeviceToken();
            case 12: {
                MainActivity main7 = this.activity;
                // Posting defers MainActivityTask mode 20 to a later pass of the main looper
                // instead of running it inside this call.
                main7.mainHandler.post(new MainActivityTask(main7, 20));
                return Unit.INSTANCE;
            }
            case 13:
                return MainActivity.baseUrl();
            case 14:
                return this.activity.getDeviceToken();
            case 16: {
                // Setting savedTurn to -1 discards the remembered screen turn before the plan is
                // fetched again.
                PlayerHelper.savedTurn = -1;
                MainActivity main8 = this.activity;
                main8.pendingLaunch = null;
                main8.startPlanFetch();
                return Unit.INSTANCE;
            }
            case 17:
                return MainActivity.handleBackPress(this.activity);
            case 18:
                this.activity.reloadPage();
                return Unit.INSTANCE;
            case 19:
                return MainActivity.baseUrl();
            case 22:
                this.activity.clearDeviceToken();
                return Unit.INSTANCE;
            case 23: {
                MainActivity main9 = this.activity;
                // The overlay is hidden before the channel screen menu opens. Mode 27 does the
                // same but also sets pendingLaunch to "screen".
                main9.hideOverlay(false);
                ChannelOverlay channelOverlay2 = main9.channels;
                channelOverlay2.showScreenMenu();
                return Unit.INSTANCE;
            }
            case 24: {
                // Options menu card
                MainActivity main10 = this.activity;
                main10.hideOverlay(false);
                // The scrim comes from the panel, and the card is added to it at the end of this
                // branch.
                OverlayMenu panel2 = main10.getPanel();
                ViewGroup scrim = panel2.showScrim();
                Activity ctx = panel2.hostActivity;
                LinearLayout card = new LinearLayout(ctx);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setPadding(panel2.dp(26), panel2.dp(22), panel2.dp(26), panel2.dp(22));
                int topColor = Color.rgb(22, 32, 54);
                int bgColor = PlayerConfig.parseAppearanceColor("bg", "#0B1220");
                // The card fades from a fixed top colour to the configured "bg" colour, forced
                // opaque by rebuilding it with alpha 255. With the default "#0B1220", the bottom
                // colour is that value.
                GradientDrawable cardBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))});
                cardBackground.setCornerRadius(panel2.dp(24));
                cardBackground.setStroke(panel2.dp(1), Color.argb(36, 255, 255, 255));
                card.setBackground(cardBackground);
                int accent = PlayerConfig.parseAppearanceColor("accent", "#22C55E");
                TextView title = panel2.createTextView(OverlayMenu.menuMessage("title", "Options"), 22.0f, Color.WHITE, true);
                title.setGravity(Gravity.CENTER);
                card.addView(title);
                LinearLayout dialogContainer = new LinearLayout(ctx);
                dialogContainer.setOrientation(LinearLayout.VERTICAL);
                dialogContainer.setPadding(0, panel2.dp(14), 0, 0);
                // Every map is keyed by item key, while visibleItems decides which rows appear and
                // in what order. A key missing from the maps gets an empty icon, its own key as
                // label and an empty note.
                Map<String, String> icons = MapsKt.mapOf(new Pair("diag", "✚"), new Pair("restart", "↻"), new Pair("reboot", "⟳"), new Pair("adb", "i"), new Pair("about", "i"));
                String diagLabel = OverlayMenu.menuMessage("diag", "Diagnostics");
                String restartLabel = OverlayMenu.menuMessage("restart", "Restart app");
                Map<String, String> labels = MapsKt.mapOf(new Pair("diag", diagLabel), new Pair("restart", restartLabel), new Pair("reboot", panel2.rebootLabel()), new Pair("adb", OverlayMenu.menuMessage("adb", "Enable ADB")), new Pair("about", OverlayMenu.menuMessage("about", "About")));
                // The reboot note depends on rebootMode: "power" selects the stick-only text, and
                // any other value selects the whole-TV text.
                Map<String, String> notes = MapsKt.mapOf(new Pair("diag", OverlayMenu.menuMessage("diag_note", "Check internet, account, server and this TV")), new Pair("restart", OverlayMenu.menuMessage("restart_note", "Vistabox starts again, about 15 seconds")), new Pair("reboot", panel2.rebootMode().equals("power") ? OverlayMenu.menuMessage("reboot_box_note", "Restarts this stick, the TV stays on, about 1 minute") : OverlayMenu.menuMessage("reboot_note", "The whole TV restarts, about 1 minute")), new Pair("adb", OverlayMenu.menuMessage("adb_note", "Turn on debugging over USB and the network")), new Pair("about", OverlayMenu.menuMessage("about_note", "Version, screen and TV details")));
                // Remembers the first row built, so it can take focus once the card is shown.
                View firstRow = null;
                for (String k : panel2.visibleItems()) {
                    // Each row gets its own idle and focused drawables; the idle one has a faint 1
                    // dp stroke and the focused one a 3 dp accent stroke. FocusBackgroundListener2
                    // receives both.
                    int[] iArr = {Color.rgb(31, 42, 64), Color.rgb(18, 26, 44)};
                    GradientDrawable idle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, iArr);
                    idle.setCornerRadius(panel2.dp(18));
                    idle.setStroke(panel2.dp(1), Color.argb(26, 255, 255, 255));
                    GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(44, 58, 86), Color.rgb(20, 30, 50)});
                    focused.setCornerRadius(panel2.dp(18));
                    focused.setStroke(panel2.dp(3), accent);
                    LinearLayout row = new LinearLayout(ctx);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(panel2.dp(14), panel2.dp(10), panel2.dp(16), panel2.dp(10));
                    row.setBackground(idle);
                    row.setFocusable(true);
                    row.setClickable(true);
                    row.setOnFocusChangeListener(new FocusBackgroundListener2(focused, idle, 0));
                    // The click listener gets the row's key together with the whole label map.
                    row.setOnClickListener(new LabelClickListener(panel2, k, labels));
                    String icon = icons.get(k);
                    TextView iconView = panel2.createTextView(icon == null ? "" : icon, 18.0f, Color.WHITE, false);
                    iconView.setGravity(Gravity.CENTER);
                    GradientDrawable iconBackground = new GradientDrawable();
                    // Shape 1 is GradientDrawable.OVAL, which makes a round backdrop for the 38 dp
                    // icon.
                    iconBackground.setShape(1);
                    iconBackground.setColor(Color.argb(20, 255, 255, 255));
                    iconView.setBackground(iconBackground);
                    row.addView(iconView, new LinearLayout.LayoutParams(panel2.dp(38), panel2.dp(38)));
                    LinearLayout textColumn = new LinearLayout(ctx);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    textColumn.setPadding(panel2.dp(14), 0, panel2.dp(10), 0);
                    String label = labels.get(k);
                    textColumn.addView(panel2.createTextView(label == null ? k : label, 17.0f, Color.WHITE, true));
                    String note = notes.get(k);
                    textColumn.addView(panel2.createTextView(note == null ? "" : note, 13.0f, panel2.textColor, false));
                    // Zero width with weight 1 lets the text column fill the remaining width,
                    // pushing an optional PIN badge to the row's end.
                    row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    // The PIN badge appears only when this item is pinnable and ChannelOverlay
                    // reports a pin in force.
                    if (OverlayMenu.isPinned(k)) {
                        if (ChannelOverlay.isPinned()) {
                            TextView pinBadge = panel2.createTextView("PIN", 11.0f, panel2.textColor, false);
                            pinBadge.setPadding(panel2.dp(8), panel2.dp(2), panel2.dp(8), panel2.dp(2));
                            GradientDrawable bg = new GradientDrawable();
                            bg.setCornerRadius(panel2.dp(10));
                            bg.setStroke(panel2.dp(1), Color.argb(60, 255, 255, 255));
                            pinBadge.setBackground(bg);
                            row.addView(pinBadge);
                        }
                    }
                    // Rows are a fixed 400 dp wide with wrapped height, with 5 dp above and below
                    // each.
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(panel2.dp(400), -2);
                    rowParams.topMargin = panel2.dp(5);
                    rowParams.bottomMargin = panel2.dp(5);
                    dialogContainer.addView(row, rowParams);
                    if (firstRow == null) {
                        firstRow = row;
                    }
                }
                card.addView(dialogContainer);
                // Gravity 17 is Gravity.CENTER, so the wrapped card sits in the middle of the
                // scrim.
                scrim.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));
                // The card starts fully transparent and fades in over 200 ms.
                card.setAlpha(0.0f);
                card.animate().alpha(1.0f).setDuration(200L).start();
                // If visibleItems is empty, the card holds only the title and no focus is
                // requested.
                if (firstRow != null) {
                    firstRow.requestFocus();
                }
                return Unit.INSTANCE;
            }
            case 25: {
                MainActivity main11 = this.activity;
                main11.pendingLaunch = null;
                // Drops any pending launch and leaves safe mode with the reason "staff_tv".
                main11.exitSafeMode("staff_tv");
                return Unit.INSTANCE;
            }
            case 26: {
                MainActivity main12 = this.activity;
                main12.pendingLaunch = null;
                main12.resetPlayback(null);
                return Unit.INSTANCE;
            }
            case 27: {
                MainActivity main13 = this.activity;
                main13.hideOverlay(false);
                main13.pendingLaunch = "screen";
                ChannelOverlay channelOverlay3 = main13.channels;
                channelOverlay3.showScreenMenu();
                return Unit.INSTANCE;
            }
            default:
                // Unlike the other branches, which pass false, this one passes true to
                // hideOverlay.
                this.activity.hideOverlay(true);
                return Unit.INSTANCE;
        }
    }

    // Passes checked exceptions (e.g. from JSONObject.put) through unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the original throwable, checked or not, propagate
        // unwrapped. The RuntimeException return is never produced.
        throw (T) thrown;
    }
}
