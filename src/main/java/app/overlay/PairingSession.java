/*
 * Guards pairing for one screen. A six-digit code is turned into an AES key with PBKDF2, salted
 * with the screen id. verify first tries each already known key, then checks lockout, open state
 * and code age before trying the code-derived key. Three failed attempts set a 30-second lockout
 * and issue a new code. recordRequest keeps a bounded set of recent request ids to reject repeats,
 * and the set is cleared whenever the code changes.
 */
package app.overlay;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;


import kotlin.jvm.functions.Function1;

import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PairingSession {
    public final String screenId;
    public final Function0 clock;
    public final SecureRandom random;
    public final Function1 settings;
    public String pairingCode;
    public long codeIssuedAt;
    public byte[] salt;
    public long issuedAt;
    public byte[] expectedKey;
    public final ArrayList knownKeys;
    public boolean open;
    public int failedAttempts;
    public long lockedUntil;
    public byte[] pendingKey;
    public final LinkedHashSet recentRequests;

    /**
     * knownKeys is copied into a new list; expectedKey starts empty, so until regenerateCode runs
     * the code is empty and needsNewCode reports true.
     */
    public PairingSession(String screenId, List knownKeys) {
        super();
        Function1 settings = FormatFunction.WALL_TIME;
        Function0 clock = TimeSource.WALL_TIME;
        SecureRandom random = new SecureRandom();
        this.screenId = screenId;
        this.clock = clock;
        this.random = random;
        this.settings = settings;
        pairingCode = "";
        expectedKey = new byte[0];
        this.knownKeys = new ArrayList(knownKeys);
        open = true;
        pendingKey = new byte[0];
        recentRequests = new LinkedHashSet();
    }

    // Remembers up to 64 recent request ids; returns false for a repeated one
    public static final boolean recordRequest(PairingSession pairingSession, String requestId) {
        LinkedHashSet recent = pairingSession.recentRequests;

        if (recent.contains(requestId)) return false;

        recent.add(requestId);
        // Removes the oldest id in insertion order, so the 65th distinct id evicts the first.
        if (recent.size() > 64)
            recent.remove(CollectionsKt.first(recent));

        return true;
    }

    public final boolean needsNewCode() {
        // 600000 ms is 10 minutes from codeIssuedAt.
        return pairingCode.length() == 0 || ((Number) clock.invoke()).longValue() - codeIssuedAt > 600000L;
    }

    public final PairResult verify(byte[] enc, Function2 decrypt) {
        // A request that decrypts under a known key succeeds before the lockout, closed and expiry
        // checks are applied.
        for (Object item : knownKeys) {
            byte[] key = (byte[]) item;
            byte[] plain = BleProtocol.decryptAesGcm(key, enc);
            if (plain != null) {
                return (PairResult) decrypt.invoke(plain, key);
            }
        }

        if (((Number) clock.invoke()).longValue() < lockedUntil) {
            return new OccurrenceRef("locked");
        } else if (!open) {
            return new OccurrenceRef("closed");
        } else if (this.needsNewCode()) {
            return new OccurrenceRef("expired");
        } else {
            byte[] plain = BleProtocol.decryptAesGcm(expectedKey, enc);
            if (plain == null) {
                // Three wrong codes lock pairing for 30 seconds and issue a fresh code
                if (++failedAttempts >= 3) {
                    lockedUntil = ((Number) clock.invoke()).longValue() + 30000L;
                    regenerateCode();
                    return new OccurrenceRef("locked");
                }
                return new OccurrenceRef("wrong_code");
            }
            return (PairResult) decrypt.invoke(plain, expectedKey);
        }
    }

    public final void regenerateCode() {
        try {
            // Draws 0..999999 and pads it to six digits, so 42 becomes "000042".
            String code = pairingCode = String.format("%06d", Arrays.copyOf(new Object[]{random.nextInt(1000000)}, 1));
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            char[] password = code.toCharArray();
            byte[] salt = "acme-setup:".concat(screenId).getBytes(Charsets.UTF_8);
            // 20000 PBKDF2-HMAC-SHA256 iterations yield a 256-bit key; the same code on another
            // screen id gives a different key.
            expectedKey = factory.generateSecret(new PBEKeySpec(password, salt, 20000, 256)).getEncoded();
            codeIssuedAt = ((Number) clock.invoke()).longValue();
            // Clears the failure count and replay set, but lockedUntil is left as it is, so a
            // lockout set in verify still runs its 30 seconds.
            failedAttempts = 0;
            recentRequests.clear();
        } catch (Throwable t) {
            // Checked exceptions from the key factory leave unwrapped through rethrow.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
