package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.overlay.BitGridView;
import app.overlay.JsBridge;
import app.overlay.PackageVerifier;
import app.overlay.PlayerConfig;
import app.overlay.StatusIconView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 24-30 and 9: the Options card (menu key), the cards its items open and the app self-update, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.InstallerSession.class)
public class OptionsMenuTest {
    static final String TOKEN = "stub-device-token-1";
    @Rule
    public final TestServer.Session session = new TestServer.Session();

    @After
    public void tearDown() {
        PackageVerifier.setActive(false);
    }

    /** Staff PIN off for the items that ask for it while the screen has a token (job 23 is the PIN's own). */
    static final String NO_PIN = "\"pin\":{\"reboot\":false,\"sleep\":false,\"update\":false}";

    /** Starts the app with the shipped options plus [appMenu] and, when given, a device token. */
    static MainActivity start(String appMenu, String token) throws Exception {
        PlayerConfig.optionsCache = null;
        PlayerConfig.loadConfig(RuntimeEnvironment.getApplication());
        JSONObject options = new JSONObject(PlayerConfig.getOptions().toString());
        options.put("app_menu", new JSONObject(appMenu));
        PlayerConfig.optionsCache = options;
        return TestServer.startActivity(token);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestServer.waitFor(done);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Whether [type] is among the activities [a] started (a screen with a token also starts its film). */
    static boolean started(MainActivity a, Class<?> type) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    /** A remote key as the start presses it. */
    static void key(MainActivity a, int code) {
        Launcher.press(a, code);
        idle();
    }

    static void openMenuAndClick(MainActivity a, String label) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        click(a, label);
    }

    static void click(MainActivity a, String label) {
        View v = find(a.rootView, label, true);
        assertNotNull("no view " + label, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static TextView find(View v, String text) {
        return find(v, text, false);
    }

    static TextView find(View v, String text, boolean exact) {
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text)) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends View> T findType(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findType(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    JSONObject telemetry(String type) throws Exception {
        return TestServer.telemetry(type, session.since).getJSONObject("meta");
    }

    /** The update progress the stand-in kept for [campaign] as "status/detail", once [count] reports arrived. */
    List<String> progressUntil(int campaign, int count) throws Exception {
        List<String> out = new ArrayList<>();
        waitFor(() -> {
            out.clear();
            try {
                for (JSONObject o : TestServer.records("update-progress.jsonl", session.since)) {
                    if (o.getInt("campaign_id") == campaign) out.add(o.getString("status") + "/" + o.getString("detail"));
                }
            } catch (Exception e) {
                return false;
            }
            return out.size() >= count;
        });
        return out;
    }

    @Test
    public void menuKeyShowsTheOptionsCardThatClosesAfterThreeMinutes() throws Exception {
        MainActivity a = start("{\"support_phone\":\"+47 1\"}", null);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View title = find(a.panel.overlayView, "Options");
        assertEquals(1f, ((View) title.getParent()).getAlpha(), 0f);
        for (String row : new String[]{"Diagnostics", "Restart app", "Reboot TV", "sleep", "support", "About"}) {
            assertNotNull(row, find(a.panel.overlayView, row));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(a.panel.overlayView);
    }

    @Test
    public void onATurnedMirroredScreenTheMenuKeysCardIsTurnedAndMirroredOnceLikeThePage() throws Exception {
        PlayerConfig.loadConfig(RuntimeEnvironment.getApplication());
        session.option("screen", new JSONObject().put("turn", 90).put("mirror", true));
        MainActivity a = TestServer.startActivity(null);
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals("90.0 -1.0", turn(a.web));
        assertEquals(turn(a.web), turn(find(a.panel.overlayView, "Options")));
    }

    /** How [v] shows on the screen: its own and its parents' turns added, their mirrorings multiplied. */
    static String turn(View v) {
        float rotation = 0f, scaleX = 1f;
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            rotation += v.getRotation();
            scaleX *= v.getScaleX();
        }
        return rotation + " " + scaleX;
    }

    @Test
    public void menuTurnedOffLeavesTheMenuKeyToThePage() throws Exception {
        MainActivity a = start("{\"enabled\":false}", null);
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        idle();
        assertNull(a.panel.overlayView);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.web.getUrl());   // the page replaces the splash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        key(a, KeyEvent.KEYCODE_ENTER);                          // nor does the orbit wheel offer its items
        assertEquals(2, a.wheel.items.size());
    }

    @Test
    public void itemsShownFollowPermissionsAndConfig() throws Exception {
        MainActivity a = start("{\"items\":{\"diag\":false}}", null);
        assertEquals(Arrays.asList("restart", "reboot", "sleep", "about"), a.getPanel().visibleItems());
        a.getSharedPreferences("noviera_menu", Context.MODE_PRIVATE).edit()
                .putString("reboot_refused", "com.android.tv.settings/com.android.tv.settings.REBOOT_DEVICE").commit();
        TestServer.provision(a);
        a = start("{\"support_email\":\"help@x\"}", null);
        assertEquals(Arrays.asList("diag", "restart", "sleep", "support", "about"), a.getPanel().visibleItems());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REBOOT);
        assertEquals(Arrays.asList("diag", "restart", "reboot", "sleep", "support", "about"), a.getPanel().visibleItems());
        assertEquals("Reboot", a.getPanel().rebootLabel());
        // ADB also needs the staff PIN, which a screen with a token has.
        assertTrue(start("{}", TOKEN).getPanel().visibleItems().contains("adb"));
    }

    @Test
    public void diagnosticsShowsTheCheckAndSendsIt() throws Exception {
        MainActivity a = start("{}", TOKEN);
        // The stand-in takes the raw connect on the server host's port 443 (tests run as root), so the speed check runs.
        openMenuAndClick(a, "Diagnostics");
        waitFor(() -> a.panel.messageText.getText().toString().contains("sent to the server"));
        assertTrue(a.panel.gaugeView.primaryCount + a.panel.gaugeView.secondaryCount + a.panel.gaugeView.tertiaryCount > 0);
        assertNotNull(find(a.panel.contentLayout, "Account and server"));
        JSONObject saved = telemetry("diagnostics");
        assertTrue(saved.getJSONArray("lines").toString().contains("{\"g\":\"Account and server\",\"s\":0,\"l\":\"Screen paired\",\"v\":\"Lobby screen · no. 101\"}"));
        assertTrue(saved.getInt("connect_ms") >= 0);
        assertNotNull(find(a.panel.contentLayout, "Mbit/s"));
        assertTrue(saved.getJSONArray("lines").length() > 5);
    }

    @Test
    public void aboutShowsVersionScreenAndTheUpdate() throws Exception {
        MainActivity a = start("{}", TOKEN);
        openMenuAndClick(a, "About");
        assertNotNull(find(a.panel.overlayView, "2.0.9"));
        waitFor(() -> find(a.panel.overlayView, "Lobby screen") != null);
        assertNotNull(find(a.panel.overlayView, "Version 2.1.0 is available"));
        assertNotNull(find(a.panel.overlayView, "Update now"));
    }

    @Test
    public void supportShowsTheQrAndThePhone() throws Exception {
        MainActivity a = start("{\"support_email\":\"help@example.invalid\"}", TOKEN);
        openMenuAndClick(a, "support");
        BitGridView qr = findType(a.panel.overlayView, BitGridView.class);
        waitFor(() -> !qr.getRows().isEmpty());
        assertNotNull(find(a.panel.overlayView, "Or call \u2066+47 00 00 00 00\u2069"));
        assertTrue(telemetry("menu_support").getBoolean("qr"));
    }

    @Test
    public void refusedRebootSignalRestartsTheApp() throws Exception {
        MainActivity a = start("{" + NO_PIN + "}", TOKEN);
        openMenuAndClick(a, "Reboot TV");
        click(a, "Reboot");
        assertEquals("Rebooting…", findType(a.panel.overlayView, StatusIconView.class).title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent signal = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.tv.settings.REBOOT_DEVICE", signal.getAction());
        assertEquals("com.android.tv.settings", signal.getPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(findType(a.panel.overlayView, StatusIconView.class).title.contains("did not allow the reboot"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(started(a, RestartActivity.class));
        assertEquals("signal", telemetry("menu_reboot").getString("method"));
        assertEquals("com.android.tv.settings.REBOOT_DEVICE", telemetry("menu_reboot_refused").getString("signal"));
    }

    @Test
    public void rebootUsesPowerWithThePermissionAndRestartsTheAppForOtherMethods() throws Exception {
        MainActivity a = start("{}", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REBOOT);
        openMenuAndClick(a, "Reboot");
        click(a, "Reboot");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(a.getSystemService(PowerManager.class)).getTimesRebooted());
        MainActivity b = start("{\"reboot_method\":\"app\"}", null);
        openMenuAndClick(b, "Reboot TV");
        click(b, "Reboot");
        assertNull(b.panel.overlayView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RestartActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adbIsSwitchedOnAndReported() throws Exception {
        MainActivity a = start("{\"pin\":{\"adb\":false}}", TOKEN);
        TestServer.provision(a);
        openMenuAndClick(a, "Enable ADB");
        assertEquals(1, Settings.Global.getInt(a.getContentResolver(), "adb_enabled", 0));
        assertEquals(1, Settings.Global.getInt(a.getContentResolver(), "adb_wifi_enabled", 0));
        assertNotNull(find(a.panel.overlayView, "ADB is on"));
        assertEquals("adb_enabled", telemetry("menu_adb").getString("result"));
    }

    @Test
    public void sleepBlanksTheScreenUntilOk() throws Exception {
        MainActivity a = start("{" + NO_PIN + "}", TOKEN);
        openMenuAndClick(a, "sleep");
        key(a, KeyEvent.KEYCODE_ENTER);
        assertFalse(a.awake);
        assertNotNull(find(a.sleepOverlay, "Screen sleeps · press OK to wake"));
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0, telemetry("screen_sleep").getLong("until"));
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(a.awake);
        assertNull(a.sleepOverlay);
    }

    @Test
    public void sleepChoicesScheduleAnHourOrTheWakeTime() throws Exception {
        MainActivity a = start("{\"sleep_wake\":\"6:30\"}", null);
        openMenuAndClick(a, "sleep");
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(System.currentTimeMillis() + 3600000, a.prefs.getLong("sleep_until", 0), 5000);
        a.wake();
        openMenuAndClick(a, "sleep");
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_ENTER);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.prefs.getLong("sleep_until", 0));
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis() + 60000);
    }

    @Test
    public void updateNowDownloadsVerifiesAndInstallsTheApp() throws Exception {
        MainActivity a = start("{" + NO_PIN + "}", TOKEN);
        TestServer.provision(a);
        openMenuAndClick(a, "About");
        waitFor(() -> find(a.panel.overlayView, "Update now") != null);
        click(a, "Update now");
        assertEquals("Updating brightwave", findType(a.panel.overlayView, StatusIconView.class).title);
        assertEquals(374, telemetry("menu_update").getInt("to"));
        // The app's package went whole into an install session; the device's installer asks once to confirm, and the app opens its notice
        // with the installer's screen, which OK hands on. (each report goes out on its own, so they may arrive in any order)
        assertEquals(Set.of("downloading/2.1.0", "installing/", "confirm/"), Set.copyOf(progressUntil(0, 3)));
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent notice = shadowOf(a).getNextStartedActivity();
        while (!notice.getComponent().getClassName().equals(UpdateNoticeActivity.class.getName())) notice = shadowOf(a).getNextStartedActivity();
        UpdateNoticeActivity n = Robolectric.buildActivity(UpdateNoticeActivity.class, notice).setup().get();
        find(n.getWindow().getDecorView(), "Update now", true).performClick();
        assertTrue(TestServer.InstallerSession.confirm(shadowOf(n).getNextStartedActivity()));
        assertTrue(progressUntil(0, 4).contains("installed/374"));
    }

    @Test
    public void updateRefusesABadPayloadPathOrFileAndAsksToAllowInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = start("{" + NO_PIN + "}", TOKEN);
        JsBridge bridge = TestServer.bridge(a);
        String good = "{\"version_code\":374,\"sha256\":\"" + "ab".repeat(32) + "\",\"campaign_id\":";
        bridge.installUpdate(a.bridgeKey, "{\"version_code\":374,\"sha256\":\"ab\",\"campaign_id\":91}");
        bridge.installUpdate(a.bridgeKey, good + "92,\"url\":\"/player/../app-download.php\"}");
        bridge.installUpdate(a.bridgeKey, good + "93}");
        assertEquals(Arrays.asList("failed/bad_payload"), progressUntil(91, 1));
        assertEquals(Arrays.asList("failed/bad_path"), progressUntil(92, 1));
        assertEquals(Arrays.asList("failed/install_not_allowed"), progressUntil(93, 1));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:no.noviera.player", settings.getDataString());
        TestServer.provision(a);
        bridge.installUpdate(a.bridgeKey, good + "94}");
        assertEquals(Set.of("downloading/", "failed/sha256_mismatch"), Set.copyOf(progressUntil(94, 2)));
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
