/*
 * Turns a Number into a two-digit lowercase hex string of its low byte, for use as a Kotlin
 * one-argument function; three shared instances cover modes 0, 1 and 2.
 */
package app.overlay;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

/** Formats a byte-valued number as two hex digits. */
public final class HexFormatter extends Lambda implements Function1 {
    public final int mode;

    public HexFormatter(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p) {
        switch (mode) {
            case 0:
                return String.format("%02x", Arrays.copyOf(new Object[]{ ((Number)p).byteValue() }, 1));
            case 1:
                return String.format("%02x", Arrays.copyOf(new Object[]{ ((Number)p).byteValue() }, 1));
            default:
                // Masking with 0xFF gives a value from 0 to 255 before formatting, so 300 becomes
                // 44, shown as 2c, and -1 becomes 255, shown as ff.
                return String.format("%02x", Arrays.copyOf(new Object[]{ ((Number)p).byteValue() & 0xFF }, 1));
        }
    }

    public static final HexFormatter BYTE_A = new HexFormatter(1, 0);
    public static final HexFormatter BYTE_B = new HexFormatter(1, 1);
    public static final HexFormatter UNSIGNED_BYTE = new HexFormatter(1, 2);
}
