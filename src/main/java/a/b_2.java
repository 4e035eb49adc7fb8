package a;

import java.io.BufferedReader;
import java.io.Closeable;
import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.text.CharsKt;

/** Kotlin standard-library functions under short names. */
public final class b_2 {
    private b_2() {
    }

    /** closeFinally */
    public static void c(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** coerceAtLeast */
    public static float d(float value, float minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    /** coerceIn */
    public static float f(float value, float minimum, float maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /** coerceIn */
    public static int g(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /** coerceIn */
    public static long h(long value, long minimum, long maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /** compareValues */
    public static int i(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }

    /** copyOfRange's end index check */
    public static void j(int toIndex, int size) {
        ArraysKt.copyOfRangeToIndexCheck(toIndex, size);
    }

    /** getProgressionLastElement */
    public static int n(int start, int end, int step) {
        return ProgressionUtilKt.getProgressionLastElement(start, end, step);
    }

    /** isWhitespace */
    public static boolean o(char c) {
        return CharsKt.isWhitespace(c);
    }

    /** lineSequence */
    public static Sequence<String> q(BufferedReader reader) {
        return TextStreamsKt.lineSequence(reader);
    }

    /** listOf(element) */
    public static <T> List<T> r(T element) {
        return CollectionsKt.listOf(element);
    }

    /** readText */
    public static String s(BufferedReader reader) {
        return TextStreamsKt.readText(reader);
    }

    /** roundToInt */
    public static int t(float value) {
        return MathKt.roundToInt(value);
    }

    /** until */
    public static j.c u(int start, int end) {
        return new j.c(RangesKt.until(start, end));
    }
}
