/*
 * Checks a decrypted payload, given as UTF-8 JSON bytes, and turns it into a result object: either
 * an OccurrenceRef naming the failure (bad_payload or replay), or a success value whose type
 * depends on the mode. Each mode checks the fields it needs before it passes the nonce to
 * PairingSession.recordRequest, so a rejected payload never records a nonce. A false answer from
 * recordRequest becomes replay. Mode 1 also derives a new key and stores it in the shared
 * PairingSession, together with its salt, the time and the caller's key. JSON errors and other
 * exceptions are rethrown as they are rather than turned into bad_payload.
 */
package app.overlay;

import app.layout.AssetSceneLoader;

import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

/** Validates decrypted pairing payloads: Wi-Fi credentials (mode 0), a pair
 * request (mode 1) and a key request (any other mode). */
public final class PayloadDecoder extends Lambda implements Function2 {
    public final int mode;
    public final PairingSession state;

    public PayloadDecoder(PairingSession state, int mode) {
        super(2);
        this.state = state;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object payload, Object usedKey) {
        try {
            switch (mode) {
                case 0: {
                    byte[] plain0 = (byte[]) payload;
                    Serializable parsed0 = parseJson(new String(plain0, Charsets.UTF_8));
                    JsonValue root0 = new JsonValue(parsed0);
                    AssetSceneLoader credentials = null;
                    if (parsed0 instanceof Map) {
                        String ssid = root0.get("ssid").asString("");
                        String nonce = root0.get("nonce").asString("");
                        // The SSID must be 1 to 32 characters and the nonce must be non-empty;
                        // failing either check leaves credentials null, which yields bad_payload.
                        if (ssid.length() != 0 && ssid.length() <= 32 && nonce.length() != 0) {
                            String pass = root0.get("pass").asString("");
                            // Empty password (open network) or 8..63 characters.
                            if (pass.length() <= 0 || pass.length() >= 8 && pass.length() <= 63) {
                                credentials = new AssetSceneLoader();
                                credentials.first = ssid;
                                credentials.second = pass;
                                credentials.third = nonce;
                            }
                        }
                    }
                    if (credentials != null) {
                        // The nonce is recorded only after validation; on success the result
                        // carries the SSID and password as a Pair, and the nonce is not returned.
                        return !PairingSession.recordRequest(state, (String) credentials.third)
                            ? new OccurrenceRef("replay")
                            : new ContentHolder(new kotlin.Pair<>((String) credentials.first, (String) credentials.second));
                    } else {
                        return new OccurrenceRef("bad_payload");
                    }
                }
                case 1: {
                    byte[] plain1 = (byte[]) payload;
                    byte[] usedKey1 = (byte[]) usedKey;
                    Serializable parsed1 = parseJson(new String(plain1, Charsets.UTF_8));
                    JsonValue root1 = new JsonValue(parsed1);
                    // Both pair and nonce must be non-empty strings in a JSON object; otherwise
                    // nonce1 stays null.
                    String nonce1 = (parsed1 instanceof Map
                            && root1.get("pair").asString("").length() > 0
                            && root1.get("nonce").asString("").length() > 0)
                        ? root1.get("nonce").asString("") : null;
                    if (nonce1 == null) {
                        return new OccurrenceRef("bad_payload");
                    } else if (!PairingSession.recordRequest(state, nonce1)) {
                        return new OccurrenceRef("replay");
                    } else {
                        // The new key is the SHA-256 of the 10 UTF-8 bytes of acme-pair: followed
                        // by 32 random salt bytes, a 42-byte input, so each pairing gives a fresh
                        // 32-byte key.
                        byte[] salt = new byte[32];
                        state.random.nextBytes(salt);
                        byte[] prefix = "acme-pair:".getBytes(Charsets.UTF_8);
                        int length = prefix.length;
                        byte[] preimage = Arrays.copyOf(prefix, length + 32);
                        System.arraycopy(salt, 0, preimage, length, 32);
                        byte[] newKey = MessageDigest.getInstance("SHA-256").digest(preimage);

                        // Keys are kept oldest first; appending a ninth key drops index 0, so at
                        // most the 8 newest stay, and the settings callback receives a copy of
                        // that list.
                        state.knownKeys.add(newKey);
                        while (state.knownKeys.size() > 8) {
                            state.knownKeys.remove(0);
                        }
                        List snapshot = CollectionsKt.toList(state.knownKeys);
                        state.settings.invoke(snapshot);
                        state.salt = salt;
                        state.issuedAt = ((Number) state.clock.invoke()).longValue();
                        // Remember the key this request was encrypted with.
                        state.pendingKey = usedKey1;
                        return EmptyNode.INSTANCE;
                    }
                }
                default: {
                    byte[] plain2 = (byte[]) payload;
                    Serializable parsed2 = parseJson(new String(plain2, Charsets.UTF_8));
                    // The payload is parsed twice: root2 supplies the key check, and parsed2
                    // supplies the nonce passed to recordRequest.
                    Serializable root2 = parseJson(new String(plain2, Charsets.UTF_8));
                    boolean isObject = root2 instanceof Map;
                    Map map = isObject ? (Map) root2 : null;
                    String key2 = new JsonValue(map != null ? map.get("key") : null).asString("");
                    // The key must be one of BleProtocol.keyNames and the nonce must be non-empty;
                    // setting key2 to null on either failure routes to bad_payload.
                    if (isObject && BleProtocol.keyNames.contains(key2)) {
                        if (new JsonValue(map.get("nonce")).asString("").length() <= 0) {
                            key2 = null;
                        }
                    } else {
                        key2 = null;
                    }
                    if (key2 == null) {
                        return new OccurrenceRef("bad_payload");
                    } else {
                        Map nonceSource = parsed2 instanceof Map ? (Map) parsed2 : null;
                        String nonce2 = new JsonValue(nonceSource != null ? nonceSource.get("nonce") : null)
                                .asString("");
                        return !PairingSession.recordRequest(state, nonce2)
                            ? new OccurrenceRef("replay")
                            : new TextValue(key2);
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Parses a complete JSON document; content after the value is rejected. */
    private static Serializable parseJson(String text) {
        // Whitespace around the value is skipped, so " {} " passes, while "{} x" leaves pos before
        // the end of the text and throws.
        JsonParser parser = new JsonParser(text);
        parser.skipWhitespace();
        Serializable value = parser.readValue();
        parser.skipWhitespace();
        if (parser.pos < text.length()) {
            throw new IllegalArgumentException("trailing data at " + parser.pos);
        }
        return value;
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at run time, so checked exceptions, such as those
        // from MessageDigest.getInstance, leave invoke unchanged; the RuntimeException return type
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
