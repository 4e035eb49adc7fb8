package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.os.Looper;

import app.overlay.BleProtocol;
import app.overlay.BleSetup;
import app.overlay.PairingSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 42 and 43 from the start: BLE setup (pairing, Wi-Fi) and the phone remote, driven as a phone would over GATT. */
@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {
    MainActivity activity;
    BluetoothGattServer server;
    BluetoothGattServerCallback gatt;
    BluetoothDevice phone;
    int request;

    /** Each test is a new process: BleSetup, a process-wide object, starts again from MainActivity.onCreate. */
    @After
    public void newProcess() {
        BleSetup.INSTANCE.setAppContext(null);
        BleSetup.INSTANCE.setGattServer(null);
        BleSetup.INSTANCE.getSubscribers().clear();
        BleSetup.advertising = false;
        BleSetup.setupOpen = false;
    }

    @Before
    public void start() {
        newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // the screen's radio is on
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        server = BleSetup.INSTANCE.getGattServer();
        assertNotNull("no GATT server: " + ShadowLog.getLogsForTag("noviera"), server);
        gatt = shadowOf(server).getGattServerCallback();
        phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @Test
    public void aPhonePairsWithTheCodeAndSendsWifi() throws Exception {
        assertTrue(BleSetup.setupOpen && BleSetup.advertising);
        PairingSession pairing = BleSetup.pairing;
        assertTrue(logged("ble: advertising (window open, code " + pairing.pairingCode + ")"));
        assertEquals(BleSetup.INSTANCE.getScreenId(), new JSONObject(read(BleProtocol.writeUuid)).getString("id"));
        // subscribe to the status, pair with the shown code, take the secret, then send the Wi-Fi
        gatt.onDescriptorWriteRequest(phone, ++request, characteristic(BleProtocol.statusUuid).getDescriptor(BleProtocol.descriptorUuid),
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        write(BleProtocol.infoUuid, pairing.expectedKey, "{\"pair\":\"phone\",\"nonce\":\"n1\"}");
        assertEquals("paired", status().getString("state"));
        byte[] key = pairedKey(pairing.expectedKey);
        write(BleProtocol.writeUuid, key, "{\"ssid\":\"Lobby\",\"pass\":\"secret123\",\"nonce\":\"n2\"}");
        JSONObject status = status();
        assertEquals("failed", status.getString("state"));   // not device owner here
        assertEquals("no_wifi_rights", status.getString("reason"));
        assertEquals("Lobby", status.getString("ssid"));
    }

    @Test
    public void aRemoteKeyFromThePhoneLandsInTheActivityInFront() throws Exception {
        write(BleProtocol.controlUuid, BleSetup.pairing.expectedKey, "{\"key\":\"menu\",\"nonce\":\"k1\"}");
        assertTrue(logged("ble: remote menu"));
        assertNotNull("the Options card is open", activity.panel.overlayView);
    }

    @Test
    public void aWrongOrExpiredCodeIsRefusedAndAnExpiredCodeReplaced() throws Exception {
        PairingSession pairing = BleSetup.pairing;
        byte[] wrongCode = new byte[32];   // the key of another code
        new SecureRandom().nextBytes(wrongCode);
        write(BleProtocol.infoUuid, wrongCode, "{\"pair\":\"phone\",\"nonce\":\"n1\"}");
        assertEquals("refused", status().getString("state"));
        assertEquals("wrong_code", status().getString("reason"));
        String code = pairing.pairingCode;
        pairing.codeIssuedAt -= 600_001L;   // shown more than 10 minutes ago
        write(BleProtocol.infoUuid, pairing.expectedKey, "{\"pair\":\"phone\",\"nonce\":\"n2\"}");
        assertEquals("expired", status().getString("reason"));
        assertEquals(0, pairing.knownKeys.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));   // the next advertising tick
        assertTrue(logged("ble: new code (the old one expired)"));
        assertNotEquals(code, pairing.pairingCode);
    }

    String read(UUID uuid) {
        shadowOf(server).clearResponses();
        gatt.onCharacteristicReadRequest(phone, ++request, 0, characteristic(uuid));
        List<byte[]> responses = shadowOf(server).getResponses();
        return new String(responses.get(responses.size() - 1), StandardCharsets.UTF_8);
    }

    /** Reads the secret as a phone does at the default MTU: 22 bytes a read, at the offset reached, until a shorter piece. */
    byte[] pairedKey(byte[] codeKey) throws Exception {
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        int piece;
        do {
            shadowOf(server).clearResponses();
            gatt.onCharacteristicReadRequest(phone, ++request, sealed.size(), characteristic(BleProtocol.infoUuid));
            byte[] slice = shadowOf(server).getResponses().get(0);
            piece = Math.min(22, slice.length);
            sealed.write(slice, 0, piece);
        } while (piece == 22);
        byte[] plain = BleProtocol.decryptAesGcm(codeKey, sealed.toByteArray());
        byte[] secret = Base64.getDecoder().decode(new JSONObject(new String(plain, StandardCharsets.UTF_8)).getString("secret"));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update("acme-pair:".getBytes(StandardCharsets.UTF_8));
        return sha.digest(secret);
    }

    void write(UUID uuid, byte[] key, String json) throws Exception {
        gatt.onCharacteristicWriteRequest(phone, ++request, characteristic(uuid), false, true, 0, seal(key, json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject status() throws Exception {
        return new JSONObject(new String(characteristic(BleProtocol.statusUuid).getValue(), StandardCharsets.UTF_8));
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        return server.getService(BleProtocol.serviceUuid).getCharacteristic(uuid);
    }

    static boolean logged(String line) {
        return ShadowLog.getLogsForTag("noviera").stream().anyMatch(l -> l.msg.equals(line));
    }

    /** AES-GCM as the phone seals a write: a 12-byte nonce, then ciphertext and tag. */
    static byte[] seal(byte[] key, String json) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[12 + body.length];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(body, 0, out, 12, body.length);
        return out;
    }
}
