package app.overlay;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder whose equals, hashCode and toString all cover the same 14 fields, history included.
 */
public final class NativeProbeSample {
    public final int chars;
    public final int exitCode;
    public final List history;
    public final int numericRows;
    public final int outcome;
    public final long presented;
    public final long publishedNs;
    public final long readNs;
    public final long rowFirst;
    public final long rowSecond;
    public final long rowThird;
    public final long sequence;
    public final long startedNs;
    public final long waitNs;

    public NativeProbeSample(long j, long j2, long j3, long j4, long j5, long j6, int i, int i2, int i3, int i4, long j7, long j8, long j9, List list) {
        Intrinsics.checkNotNullParameter(list, "history");
        this.sequence = j;
        this.presented = j2;
        this.startedNs = j3;
        this.publishedNs = j4;
        this.waitNs = j5;
        this.readNs = j6;
        this.outcome = i;
        this.exitCode = i2;
        this.chars = i3;
        this.numericRows = i4;
        this.rowFirst = j7;
        this.rowSecond = j8;
        this.rowThird = j9;
        this.history = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NativeProbeSample)) {
                return false;
            }
            NativeProbeSample nativeProbeSample = (NativeProbeSample) obj;
            // Two samples are equal only when all 13 numeric fields and history match.
            if (this.sequence != nativeProbeSample.sequence || this.presented != nativeProbeSample.presented || this.startedNs != nativeProbeSample.startedNs || this.publishedNs != nativeProbeSample.publishedNs || this.waitNs != nativeProbeSample.waitNs || this.readNs != nativeProbeSample.readNs || this.outcome != nativeProbeSample.outcome || this.exitCode != nativeProbeSample.exitCode || this.chars != nativeProbeSample.chars || this.numericRows != nativeProbeSample.numericRows || this.rowFirst != nativeProbeSample.rowFirst || this.rowSecond != nativeProbeSample.rowSecond || this.rowThird != nativeProbeSample.rowThird || !Intrinsics.areEqual(this.history, nativeProbeSample.history)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains with multiplier 31 starting from sequence, so equal samples give equal hashes as
        // long as equal histories do.
        return this.history.hashCode() + ((Long.hashCode(this.rowThird) + ((Long.hashCode(this.rowSecond) + ((Long.hashCode(this.rowFirst) + ((Integer.hashCode(this.numericRows) + ((Integer.hashCode(this.chars) + ((Integer.hashCode(this.exitCode) + ((Integer.hashCode(this.outcome) + ((Long.hashCode(this.readNs) + ((Long.hashCode(this.waitNs) + ((Long.hashCode(this.publishedNs) + ((Long.hashCode(this.startedNs) + ((Long.hashCode(this.presented) + (Long.hashCode(this.sequence) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        long j = this.sequence;
        long j2 = this.presented;
        long j3 = this.startedNs;
        long j4 = this.publishedNs;
        long j5 = this.waitNs;
        long j6 = this.readNs;
        int j7 = this.outcome;
        int j8 = this.exitCode;
        int j9 = this.chars;
        int j10 = this.numericRows;
        long j11 = this.rowFirst;
        long j12 = this.rowSecond;
        long j13 = this.rowThird;
        List list = this.history;
        StringBuilder sb = new StringBuilder();
        sb.append("NativeProbeSample(sequence=");
        sb.append(j);
        sb.append(", presented=");
        sb.append(j2);
        sb.append(", startedNs=");
        sb.append(j3);
        sb.append(", publishedNs=");
        sb.append(j4);
        sb.append(", waitNs=");
        sb.append(j5);
        sb.append(", readNs=");
        sb.append(j6);
        sb.append(", outcome=");
        sb.append(j7);
        sb.append(", exitCode=");
        sb.append(j8);
        sb.append(", chars=");
        sb.append(j9);
        sb.append(", numericRows=");
        sb.append(j10);
        sb.append(", rowFirst=");
        sb.append(j11);
        sb.append(", rowSecond=");
        sb.append(j12);
        sb.append(", rowThird=");
        sb.append(j13);
        sb.append(", history=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Bits of i2 zero the matching argument: 1 sequence, 4 startedNs, 8 publishedNs, 16 waitNs, 64
     * outcome. Bits 2 and 32 have no effect, since presented and readNs are always 0. exitCode is
     * always -1, and chars, numericRows and the three row values are always 0. Mask 4 with j2 =
     * 500 still gives startedNs 0.
     */
    public NativeProbeSample(long j, long j2, long j3, long j4, int i, int i2) {
        this((i2 & 1) != 0 ? 0L : j, 0L, (i2 & 4) != 0 ? 0L : j2, (i2 & 8) != 0 ? 0L : j3, (i2 & 16) != 0 ? 0L : j4, 0L, (i2 & 64) != 0 ? 0 : i, -1, 0, 0, 0L, 0L, 0L, CollectionsKt.emptyList());
    }
}
