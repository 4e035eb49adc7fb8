package app.overlay;

import android.content.Context;

import java.io.File;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

/**
 * Shared one-argument functions; kind picks what invoke does. They serve as joinToString
 * transforms (health history and journal, queue board rows), file filters of the package sweep,
 * the BLE key saver of PairingSession, and callbacks that are only handed on (PlayerHelper,
 * PlayerConfig2).
 */
@SuppressWarnings("rawtypes")
public final class FormatFunction extends Lambda implements Function1 {
    /** Pair(time, TraceScope) as "time level", the form parseSafeHistory reads. */
    public static final FormatFunction FORMAT_ENUM_PAIR = new FormatFunction(0);
    /** TraceRecord as "time level flag duration", the form parseFailureRecords reads. */
    public static final FormatFunction FORMAT_STATE = new FormatFunction(1);
    /** A queue call (number n, counter) as "n counter". */
    public static final FormatFunction FORMAT_NAME_COUNTER = new FormatFunction(2);
    public static final FormatFunction FORMAT_NAME_COUNTER_B = new FormatFunction(2);
    public static final FormatFunction FORMAT_NAME_COUNTER_C = new FormatFunction(2);
    public static final HexFormatter HEX_BYTE_D = HexFormatter.UNSIGNED_BYTE;
    /** Keeps regular files only. */
    public static final FormatFunction SIZE_FILTER = new FormatFunction(3);
    public static final FormatFunction SWEEP_FILTER = new FormatFunction(3);
    /** Stores the paired BLE keys (hex, comma-separated) for the current screen id. */
    public static final FormatFunction WALL_TIME = new FormatFunction(4);
    /** Callbacks that are only handed on; they return Unit. */
    public static final FormatFunction CANCEL_RUNNABLE = new FormatFunction(5);
    public static final FormatFunction VALIDATE_STRING_C = new FormatFunction(5);
    public static final FormatFunction NV = new FormatFunction(5);
    public static final FormatFunction NW = new FormatFunction(5);

    public final int kind;

    public FormatFunction(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0: {
                Pair pair = (Pair) value;
                return pair.getFirst() + " " + ((TraceScope) pair.getSecond()).ordinal();
            }
            case 1: {
                TraceRecord record = (TraceRecord) value;
                return record.timeMillis + " " + record.level.ordinal() + " " + (record.flagged ? 1 : 0) + " " + record.durationMillis;
            }
            case 2: {
                JsonValue call = (JsonValue) value;
                String counter = call.get("counter").asString("");
                return counter.isEmpty() ? call.get("n").asString("") : call.get("n").asString("") + " " + counter;
            }
            case 3:
                return ((File) value).isFile();
            case 4: {
                Context context = BleSetup.INSTANCE.getAppContext();
                if (context != null) {
                    StringBuilder keys = new StringBuilder();
                    for (Object key : (List) value) {
                        if (keys.length() > 0) keys.append(',');
                        for (byte b : (byte[]) key) keys.append(String.format("%02x", b & 0xFF));
                    }
                    context.getSharedPreferences("noviera", Context.MODE_PRIVATE).edit()
                        .putString("ble_pairs", keys.toString())
                        .putString("ble_pairs_screen", BleSetup.INSTANCE.getScreenId())
                        .apply();
                }
                return Unit.INSTANCE;
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
