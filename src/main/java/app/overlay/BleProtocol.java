package app.overlay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

/**
 * The GATT UUIDs, the key names and the codec helpers of the device protocol.
 */
public abstract class BleProtocol {
    public static final UUID serviceUuid;
    public static final UUID writeUuid;
    public static final UUID notifyUuid;
    public static final UUID readUuid;
    public static final UUID statusUuid;
    public static final UUID controlUuid;
    public static final UUID infoUuid;
    public static final UUID descriptorUuid;
    /**
     * Its type is LinkedHashSet, so iteration keeps insertion order.
     */
    public static final LinkedHashSet keyNames;
    /**
     * Wi-Fi join outcome code of a refused password: the phone is asked for it again (need_code).
     */
    public static final String ERR_AUTH = "auth";

    static {
        UUID fromString = UUID.fromString("6e0f0001-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString, "fromString(...)");
        serviceUuid = fromString;
        UUID fromString2 = UUID.fromString("6e0f0002-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString2, "fromString(...)");
        writeUuid = fromString2;
        UUID fromString3 = UUID.fromString("6e0f0003-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString3, "fromString(...)");
        notifyUuid = fromString3;
        UUID fromString4 = UUID.fromString("6e0f0004-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString4, "fromString(...)");
        readUuid = fromString4;
        UUID fromString5 = UUID.fromString("6e0f0005-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString5, "fromString(...)");
        statusUuid = fromString5;
        UUID fromString6 = UUID.fromString("6e0f0006-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString6, "fromString(...)");
        controlUuid = fromString6;
        UUID fromString7 = UUID.fromString("6e0f0007-4e4f-5649-4552-410000000001");
        Intrinsics.checkNotNullExpressionValue(fromString7, "fromString(...)");
        infoUuid = fromString7;
        UUID fromString8 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        Intrinsics.checkNotNullExpressionValue(fromString8, "fromString(...)");
        descriptorUuid = fromString8;
        // named keys plus the digits "0".."9"
        Set namedKeys = SetsKt.setOf(new String[]{"up", "down", "left", "right", "ok", "back", "menu", "home", "del"});
        IntRange digitRange = new IntRange(0, 9);
        ArrayList digitKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(digitRange, 10));
        IntIterator digitIterator = digitRange.iterator();
        while (digitIterator.hasNext()) {
            digitKeys.add(String.valueOf(digitIterator.nextInt()));
        }
        keyNames = (LinkedHashSet) SetsKt.plus(namedKeys, digitKeys);
    }

    /**
     * Returns null on short input or on any failure, including a tag mismatch.
     */
    public static byte[] decryptAesGcm(byte[] key, byte[] sealed) {
        byte[] decrypted;
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(sealed, "sealed");
        decrypted = null;
        // 12-byte IV followed by ciphertext and 16-byte tag
        if (sealed.length < 28) {
            return null;
        }
        try {
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            ArraysKt.copyOfRangeToIndexCheck(12, sealed.length);
            byte[] copyOfRange = Arrays.copyOfRange(sealed, 0, 12);
            Intrinsics.checkNotNullExpressionValue(copyOfRange, "copyOfRange(...)");
            // Mode 2 is Cipher.DECRYPT_MODE. 128 is the tag length in bits, matching the 16-byte
            // tag.
            instance.init(2, secretKeySpec, new GCMParameterSpec(128, copyOfRange));
            decrypted = instance.doFinal(sealed, 12, sealed.length - 12);
            return decrypted;
        } catch (Exception e) {
            return decrypted;
        }
    }

    /**
     * Only backslash, quote, newline, carriage return and tab are escaped. Backslash goes first,
     * or the backslashes added for quotes would be doubled. Example: a"b becomes "a\"b".
     */
    public static String escapeJson(String str) {
        Intrinsics.checkNotNullParameter(str, "s");
        String replace = str.replace("\\", "\\\\");
        String replace2 = replace.replace("\"", "\\\"");
        String replace3 = replace2.replace("\n", "\\n");
        String replace4 = replace3.replace("\r", "\\r");
        String replace5 = replace4.replace("\t", "\\t");
        return "\"" + replace5 + '\"';
    }

    /**
     * Pairs whose second value is null are left out. The rest are joined with commas inside
     * braces.
     */
    public static String toJsonArray(kotlin.Pair... pairs) {
        ArrayList parts = new ArrayList();
        for (kotlin.Pair pair : pairs) {
            if (pair.getSecond() != null) {
                parts.add(pair);
            }
        }
        String joined = CollectionsKt.joinToString(parts, ",", "{", "}", -1, "...", Formatters.JSON_MEMBER);
        return joined;
    }

    /**
     * Hashes a fixed prefix plus the input and formats the leading digest bytes.
     */
    public static String fingerprint(String str) throws NoSuchAlgorithmException {
        byte[] bytes = "brightwave-screen:".concat(str).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(bytes);
        Intrinsics.checkNotNullExpressionValue(sha256, "digest(...)");
        // first four bytes of the digest
        Iterable prefix = CollectionsKt.emptyList();
        int length = sha256.length;
        // SHA-256 digests are always 32 bytes, so this branch keeps the first four.
        if (4 < length) {
            ArrayList list = new ArrayList(4);
            for (int i = 0; i < length; i++) {
                list.add(Byte.valueOf(sha256[i]));
                if (list.size() == 4) {
                    break;
                }
            }
            prefix = list;
        } else if (length != 0) {
            if (length != 1) {
                ArrayList list = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    list.add(Byte.valueOf(sha256[i]));
                }
                prefix = list;
            } else {
                prefix = CollectionsKt.listOf(sha256[0]);
            }
        }
        return CollectionsKt.joinToString(prefix, "", "", "", -1, "...", Formatters.HEX_BYTE);
    }
}
