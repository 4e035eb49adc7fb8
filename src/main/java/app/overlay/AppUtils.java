/*
 * Static helpers that turn text into a square boolean module grid for a QR-style symbol, and that
 * read palette, color, animation, scheduling and date settings from JSON-like values and strings.
 * encode drives the symbol path. UTF-8 bytes become data codewords, and multiply supplies the
 * GF(256) arithmetic for the error-correction codewords. setFunctionModule, drawFinderPattern and
 * drawFormatBits lay out the fixed patterns and mark them in a parallel reserved grid, then
 * applyMask and a scoring loop choose one of eight masks. Data placement and masking touch only
 * unreserved cells, so the drawing order inside encode matters. parseColor, parseDateTime and
 * parseTimeOfDay return null for input they cannot read, and isActive combines the last two into
 * one time-window check.
 */
package app.overlay;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.Charsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members. Being abstract, it is never instantiated directly.
 */
public abstract class AppUtils {
    /**
     * Volatile makes each single write to these fields visible to other threads without locking.
     * Compound updates such as incrementing counter are still not atomic.
     */
    public static volatile Function1 lastResult;
    public static volatile boolean running;
    public static volatile Bitmap cachedBitmap;
    public static volatile String lastText = "";
    public static volatile int counter;

    /** XORs the given mask pattern onto every module that is not reserved. */
    public static void applyMask(boolean[][] modules, boolean[][] reserved, int mask, int size) {
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean invert;
                // Mask numbers 0 to 6 each select their own formula, and any other value,
                // including 7, falls to the default branch. For example, mask 2 inverts columns 0,
                // 3, 6 and so on of every row.
                switch (mask) {
                    case 0:
                        invert = (x + y) % 2 == 0;
                        break;
                    case 1:
                        invert = y % 2 == 0;
                        break;
                    case 2:
                        invert = x % 3 == 0;
                        break;
                    case 3:
                        invert = (x + y) % 3 == 0;
                        break;
                    case 4:
                        invert = (y / 2 + x / 3) % 2 == 0;
                        break;
                    case 5: {
                        int product = x * y;
                        // Both remainders must be 0, so mask 5 inverts only where x*y is a
                        // multiple of 6. For x=2, y=3 the product is 6 and the cell is inverted.
                        // For x=2, y=2 the product is 4, giving 1+0 and no inversion.
                        invert = product % 3 + product % 2 == 0;
                        break;
                    }
                    case 6: {
                        int product = x * y;
                        invert = (product % 3 + product % 2) % 2 == 0;
                        break;
                    }
                    default:
                        invert = (x * y % 3 + (x + y) % 2) % 2 == 0;
                        break;
                }
                // Reserved function modules are never touched, so applying the same mask twice
                // restores the grid exactly. encode relies on this to undo each trial mask.
                if (invert && !reserved[y][x]) {
                    modules[y][x] ^= true;
                }
            }
        }
    }

    /** Appends the lowest {@code length} bits of {@code value}, most significant first. */
    public static final void appendBits(ArrayList bits, int value, int length) {
        // i counts down from length-1 to 0. For example, value 4 with length 4 appends false,
        // true, false, false. Bits above length are dropped, and a length of 0 or less appends
        // nothing.
        for (int i = length - 1; -1 < i; i--) {
            bits.add(Boolean.valueOf(((value >>> i) & 1) != 0));
        }
    }

    /**
     * Writes the 15-bit format word twice and sets the fixed dark module. Each cell goes through
     * setFunctionModule, so it is also marked reserved, and repeated calls simply overwrite the
     * same cells.
     */
    public static void drawFormatBits(boolean[][] modules, boolean[][] reserved, boolean highCorrection, int mask, int size) {
        // Bit 3 is set only when highCorrection is false, and the low three bits carry the mask. A
        // mask above 7 would spill into bit 3.
        int data = (!highCorrection ? 1 : 0) << 3 | mask;
        int rem = data;
        for (int i = 0; i < 10; i++) {
            // Each step shifts rem left and, when bit 9 was set, XORs in 1335, whose top bit is
            // bit 10. This cancels the carried bit, so after ten steps rem is the 10-bit remainder
            // of data shifted left by ten places.
            rem = (rem >>> 9) * 1335 ^ rem << 1;
        }
        // bits holds data in bits 10 to 14 and the remainder in bits 0 to 9, then is XORed with a
        // fixed constant before being drawn.
        int bits = (data << 10 | rem) ^ 0x5412;
        // first copy, around the top-left finder
        for (int i = 0; i < 6; i++) {
            setFunctionModule(modules, reserved, 8, i, getBit(bits, i), size);
        }
        // x stays 8 while y skips 6, the row used by the horizontal timing line. Likewise the next
        // loop places bits 9 to 14 at x 5 down to 0, skipping column 6.
        setFunctionModule(modules, reserved, 8, 7, getBit(bits, 6), size);
        setFunctionModule(modules, reserved, 8, 8, getBit(bits, 7), size);
        setFunctionModule(modules, reserved, 7, 8, getBit(bits, 8), size);
        for (int i = 9; i < 15; i++) {
            setFunctionModule(modules, reserved, 14 - i, 8, getBit(bits, i), size);
        }
        // second copy, split between the other two finders
        for (int i = 0; i < 8; i++) {
            // Bits 0 to 7 go along row 8 from the right edge inward. For size 21 that is x 20 down
            // to 13.
            setFunctionModule(modules, reserved, size - 1 - i, 8, getBit(bits, i), size);
        }
        for (int i = 8; i < 15; i++) {
            // Bits 8 to 14 go down column 8 in the bottom rows. For size 21 that is y 14 to 20,
            // with the dark module drawn next at y 13.
            setFunctionModule(modules, reserved, 8, size - 15 + i, getBit(bits, i), size);
        }
        // the module that is always dark
        setFunctionModule(modules, reserved, 8, size - 8, true, size);
    }

    /**
     * Index 0 is the least significant bit. For example, getBit(4, 2) is true and getBit(4, 1) is
     * false.
     */
    public static final boolean getBit(int value, int index) {
        return (value >>> index & 1) != 0;
    }

    /**
     * Draws a 9x9 square around the center by Chebyshev distance: 0 to 1 dark, 2 light, 3 dark and
     * 4 light. The outer light ring is the separator. Cells off the grid are clipped, so a finder
     * centered at (3,3) loses the row and column at -1.
     */
    public static final void drawFinderPattern(boolean[][] modules, boolean[][] reserved, int size, int centerX, int centerY) {
        for (int dy = -4; dy < 5; dy++) {
            for (int dx = -4; dx < 5; dx++) {
                int max = Math.max(Math.abs(dx), Math.abs(dy));
                int x = centerX + dx;
                int y = centerY + dy;
                boolean z = max != 2 && max != 4;
                if (x >= 0 && x < size && y >= 0 && y < size) {
                    modules[y][x] = z;
                    reserved[y][x] = true;
                }
            }
        }
    }

    /** Encodes the text in byte mode at the smallest fitting version up to 10, or returns null. */
    public static JsonParser encode(String text) {
        // Capacity checks below count UTF-8 bytes, not characters, so one non-ASCII character can
        // use several bytes.
        byte[] bArr = text.getBytes(Charsets.UTF_8);

        // Every version from 1 to 10 is tried with the EC_CODEWORDS_M and BLOCKS_M tables before
        // any version is tried with the _L tables. A text that fits the first pair at some version
        // therefore uses it, even where the _L pair would fit a smaller version.
        for (boolean highCorrection : new boolean[]{true, false}) {
            int[] numErredCodewordsArray = highCorrection ? JsonParser.EC_CODEWORDS_M : JsonParser.EC_CODEWORDS_L;
            int[] numErrorCorrectionBlocksArray = highCorrection ? JsonParser.BLOCKS_M : JsonParser.BLOCKS_L;
            for (int version = 1; version < 11; version++) {
                // Capacity is in whole codewords, and leftover modules are dropped by the
                // division. Version 1 has 208 raw modules, which gives 26 codewords.
                int capacity = numRawDataModules(version) / 8;
                int numErredCodewords = numErredCodewordsArray[version];
                int numErrorCorrectionBlocks = numErrorCorrectionBlocksArray[version];
                // The data capacity is the total codewords minus the error-correction codewords of
                // every block.
                int dataCapacity = capacity - numErredCodewords * numErrorCorrectionBlocks;
                // The bit count is 4 mode bits, a length field of 8 bits below version 10 or 16 at
                // version 10, and 8 bits per byte. "hi" needs 4 + 8 + 16 = 28 bits at version 1.
                int dataUsedBits = bArr.length * 8 + (version < 10 ? 8 : 16) + 4;
                int dataCapacityBits = dataCapacity * 8;

                if (dataUsedBits <= dataCapacityBits) {
                    ArrayList arrayList = new ArrayList();
                    appendBits(arrayList, 4, 4);
                    appendBits(arrayList, bArr.length, version < 10 ? 8 : 16);
                    for (byte b : bArr) {
                        appendBits(arrayList, b & 0xff, 8);
                    }
                    // Up to four zero terminator bits are added, fewer when the capacity is nearly
                    // full. The fit check above keeps the second argument from going negative.
                    appendBits(arrayList, 0, Math.min(4, dataCapacityBits - arrayList.size()));
                    // Padding to a byte boundary cannot pass dataCapacityBits, because that limit
                    // is itself a multiple of 8 and the list is still within it.
                    while (arrayList.size() % 8 != 0) {
                        arrayList.add(Boolean.FALSE);
                    }
                    // The filler alternates because 236 ^ 253 = 17 and 17 ^ 253 = 236, so the
                    // codewords run 236, 17, 236, and so on up to the capacity.
                    int pad0 = 236;
                    while (arrayList.size() < dataCapacityBits) {
                        appendBits(arrayList, pad0, 8);
                        pad0 ^= 253;
                    }
                    int[] data2 = new int[dataCapacity];
                    int length = arrayList.size();
                    for (int i = 0; i < length; i++) {
                        Object obj = arrayList.get(i);
                        if (((Boolean) obj).booleanValue()) {
                            // Bits are packed most significant first. Bit index 9 sets bit 6 of
                            // data2[1].
                            data2[i / 8] = data2[i / 8] | (1 << (7 - (i % 8)));
                        }
                    }

                    int rawCodewords = numRawDataModules(version) / 8;
                    // Blocks share the codewords as evenly as possible, and the short blocks hold
                    // one fewer. With 101 codewords in 4 blocks, shortBlockLen is 25, three blocks
                    // are short and one holds 26.
                    int numShortBlocks = numErrorCorrectionBlocks - rawCodewords % numErrorCorrectionBlocks;
                    int shortBlockLen = rawCodewords / numErrorCorrectionBlocks;
                    int[] generator = new int[numErredCodewords];
                    // generator starts as the constant polynomial 1. Coefficients are stored from
                    // the highest degree down, and the leading 1 is implicit.
                    generator[numErredCodewords - 1] = 1;
                    int root = 1;
                    // Each pass multiplies the polynomial by (x + root). j runs upward, so
                    // generator[j + 1] still holds the previous pass's value when it is read.
                    for (int pass = 0; pass < numErredCodewords; pass++) {
                        for (int j = 0; j < numErredCodewords; j++) {
                            int gcoef = multiply(generator[j], root);
                            generator[j] = gcoef;
                            int j2 = j + 1;
                            if (j2 < numErredCodewords) {
                                generator[j] = generator[j] ^ generator[j2];
                            }
                        }
                        // root takes the successive powers of 2 in GF(256): 1, 2, 4, 8 and so on.
                        // Together with the loop above, this builds the product over all of them.
                        root = multiply(root, 2);
                    }

                    ArrayList<int[]> data3b = new ArrayList<>();
                    ArrayList<int[]> eccList = new ArrayList<>();
                    int dataOffset = 0;
                    for (int block = 0; block < numErrorCorrectionBlocks; block++) {
                        // Each block takes its data codewords from the running offset. A short
                        // block carries shortBlockLen minus the ECC count, and a long block
                        // carries one more.
                        int dataEnd = shortBlockLen - numErredCodewords + (block < numShortBlocks ? 0 : 1) + dataOffset;
                        // Fails before copying if dataEnd runs past the end of data2.
                        ArraysKt.copyOfRangeToIndexCheck(dataEnd, dataCapacity);
                        int[] data3 = Arrays.copyOfRange(data2, dataOffset, dataEnd);
                        data3b.add(data3);

                        int[] ecc = new int[numErredCodewords];
                        // This is polynomial division done as a shift register. For each byte, the
                        // outgoing head ecc[0] combines with the byte, the register shifts left,
                        // and that factor times the generator is XORed in. When the loop ends, ecc
                        // holds the remainder.
                        for (int dataByte : data3) {
                            int factor = dataByte ^ ecc[0];
                            System.arraycopy(ecc, 1, ecc, 0, numErredCodewords - 1);
                            ecc[numErredCodewords - 1] = 0;
                            for (int i3 = 0; i3 < numErredCodewords; i3++) {
                                ecc[i3] = ecc[i3] ^ multiply(generator[i3], factor);
                            }
                        }
                        eccList.add(ecc);
                        dataOffset = dataEnd;
                    }

                    ArrayList interleavedCodewords = new ArrayList();

                    Iterator it = data3b.iterator();
                    if (!it.hasNext()) {
                        // Taking the maximum needs at least one block, so an empty block list
                        // throws here.
                        throw new NoSuchElementException();
                    }
                    int maxDataLen = ((int[]) it.next()).length;
                    while (it.hasNext()) {
                        int len = ((int[]) it.next()).length;
                        if (maxDataLen < len) {
                            maxDataLen = len;
                        }
                    }

                    // Data codewords are interleaved index by index across blocks. A longer
                    // block's last codeword comes after all the others at that index. Blocks of 2
                    // and 3 give a0, b0, a1, b1, b2.
                    for (int i4 = 0; i4 < maxDataLen; i4++) {
                        for (int[] block2 : data3b) {
                            if (i4 < block2.length) {
                                interleavedCodewords.add(Integer.valueOf(block2[i4]));
                            }
                        }
                    }

                    // Every ECC block has numErredCodewords entries, so they interleave without
                    // gaps after all the data.
                    for (int i6 = 0; i6 < numErredCodewords; i6++) {
                        for (int[] ecc2 : eccList) {
                            interleavedCodewords.add(Integer.valueOf(ecc2[i6]));
                        }
                    }

                    // Copies the boxed list into an int array. Its length is the data codewords
                    // plus all ECC codewords.
                    int[] codewords = new int[interleavedCodewords.size()];
                    Iterator it2 = interleavedCodewords.iterator();
                    int index = 0;
                    while (it2.hasNext()) {
                        codewords[index] = ((Number) it2.next()).intValue();
                        index++;
                    }

                    // Version 1 gives 21 and version 10 gives 57. size is always odd.
                    int size = version * 4 + 17;
                    boolean[][] modules = new boolean[size][size];
                    boolean[][] reserved = new boolean[size][size];

                    // Timing lines go on row 6 and column 6, dark at even positions. Finders are
                    // drawn afterwards, so they overwrite the ends of these lines.
                    for (int i7 = 0; i7 < size; i7++) {
                        setFunctionModule(modules, reserved, 6, i7, i7 % 2 == 0, size);
                        setFunctionModule(modules, reserved, i7, 6, i7 % 2 == 0, size);
                    }

                    // Finder patterns are centered three modules in from three corners. The
                    // bottom-right corner gets none.
                    drawFinderPattern(modules, reserved, size, 3, 3);
                    drawFinderPattern(modules, reserved, size, size - 4, 3);
                    drawFinderPattern(modules, reserved, size, 3, size - 4);

                    int[] ac = JsonParser.ALIGNMENT_POSITIONS[version];
                    int acLen = ac.length;
                    for (int i8 = 0; i8 < acLen; i8++) {
                        int len2 = ac.length;
                        for (int i9 = 0; i9 < len2; i9++) {
                            // skip the three corners taken by finder patterns
                            if ((i8 != 0 || i9 != 0)
                                    && ((i8 != 0 || i9 != ac.length - 1) && (i8 != ac.length - 1 || i9 != 0))) {
                                for (int y = -2; y < 3; y++) {
                                    for (int x = -2; x < 3; x++) {
                                        // Each alignment pattern is a 5x5 block: a dark outer ring
                                        // at distance 2, a light ring at distance 1 and a dark
                                        // center. It is placed at every pair of listed coordinates
                                        // except the three skipped corners.
                                        int bx = ac[i8] + x;
                                        int by = ac[i9] + y;
                                        boolean z = Math.max(Math.abs(x), Math.abs(y)) != 1;
                                        setFunctionModule(modules, reserved, bx, by, z, size);
                                    }
                                }
                            }
                        }
                    }
                    // reserves the format areas; the real bits are drawn once a mask is chosen
                    drawFormatBits(modules, reserved, true, 0, size);

                    if (version >= 7) {
                        int vinf = version;
                        for (int j5 = 0; j5 < 12; j5++) {
                            // This works like the format remainder, but 7973 has its top bit at
                            // bit 12, so twelve steps leave a 12-bit remainder. vb then holds the
                            // version in bits 12 to 17 above it.
                            vinf = (vinf >>> 11) * 7973 ^ vinf << 1;
                        }
                        int vb = version << 12 | vinf;
                        for (int j6 = 0; j6 < 18; j6++) {
                            boolean bit = ((vb >>> j6) & 1) != 0;
                            // The 18 bits fill a 3x6 block near one corner and its mirror across
                            // the diagonal. Bit 4 goes to (size-10, 1) and to (1, size-10).
                            int aa = (size - 11) + (j6 % 3);
                            int ab = j6 / 3;
                            setFunctionModule(modules, reserved, aa, ab, bit, size);
                            setFunctionModule(modules, reserved, ab, aa, bit, size);
                        }
                    }

                    // zigzag placement of the codeword bits in column pairs from the right
                    int k = 0;
                    // Columns are filled in pairs from the right edge. When the pair would start
                    // at column 6, the vertical timing line, it shifts to 5, and later pairs use 3
                    // and 1.
                    for (int j7 = size - 1; j7 >= 1; j7 -= 2) {
                        if (j7 == 6) {
                            j7 = 5;
                        }
                        for (int j8 = 0; j8 < size; j8++) {
                            for (int j9 = 0; j9 < 2; j9++) {
                                int col = j7 - j9;
                                // The direction alternates by pair. For size 21, pair 20 runs
                                // bottom to top, pair 18 top to bottom, and after the shift pair 5
                                // runs top to bottom.
                                int row = ((j7 + 1) & 2) == 0 ? (size - 1) - j8 : j8;
                                // Cells left over once all codeword bits are placed stay false
                                // until masking. Version 2 has 359 raw modules, 44 codewords, and
                                // so 7 leftover cells.
                                if (!reserved[row][col] && k < codewords.length * 8) {
                                    // Bit k is read most significant first from codeword k / 8.
                                    modules[row][col] = ((codewords[k >>> 3] >>> (7 - (k & 7))) & 1) != 0;
                                    k++;
                                }
                            }
                        }
                    }

                    int lowScore = Integer.MAX_VALUE;
                    int bestMask = 0;

                    for (int j10 = 0; j10 < 8; j10++) {
                        applyMask(modules, reserved, j10, size);
                        // Format bits for the trial mask are drawn before scoring, so the penalty
                        // also counts those cells.
                        drawFormatBits(modules, reserved, highCorrection, j10, size);
                        int score = 0;
                        // runs of equal modules and finder-like patterns, first in rows, then in columns
                        for (int row2 = 0; row2 < 2; row2++) {
                            for (int i11 = 0; i11 < size; i11++) {
                                int run = 1;
                                boolean prev = false;
                                for (int i12 = 0; i12 < size; i12++) {
                                    boolean cur = row2 == 0 ? modules[i11][i12] : modules[i12][i11];
                                    if (i12 > 0 && cur == prev) {
                                        run++;
                                        // A run of five equal modules adds 3, and each further
                                        // module adds 1. A run of 7 scores 3 + 1 + 1 = 5.
                                        if (run == 5) {
                                            score += 3;
                                        } else if (run > 5) {
                                            score++;
                                        }
                                    } else {
                                        run = 1;
                                    }
                                    prev = cur;
                                }
                                // Each 11-module window is checked for
                                // dark-light-dark-dark-dark-light-dark followed by four light
                                // modules, and for the mirrored layout. Each match adds 40.
                                for (int i13 = 0; i13 <= size - 11; i13++) {
                                    boolean finderLike = moduleAt(row2, modules, i11, i13, 0) && !moduleAt(row2, modules, i11, i13, 1)
                                            && moduleAt(row2, modules, i11, i13, 2) && moduleAt(row2, modules, i11, i13, 3)
                                            && moduleAt(row2, modules, i11, i13, 4) && !moduleAt(row2, modules, i11, i13, 5)
                                            && moduleAt(row2, modules, i11, i13, 6) && !moduleAt(row2, modules, i11, i13, 7)
                                            && !moduleAt(row2, modules, i11, i13, 8) && !moduleAt(row2, modules, i11, i13, 9)
                                            && !moduleAt(row2, modules, i11, i13, 10);
                                    boolean finderLikeReversed = !moduleAt(row2, modules, i11, i13, 0) && !moduleAt(row2, modules, i11, i13, 1)
                                            && !moduleAt(row2, modules, i11, i13, 2) && !moduleAt(row2, modules, i11, i13, 3)
                                            && moduleAt(row2, modules, i11, i13, 4) && !moduleAt(row2, modules, i11, i13, 5)
                                            && moduleAt(row2, modules, i11, i13, 6) && moduleAt(row2, modules, i11, i13, 7)
                                            && moduleAt(row2, modules, i11, i13, 8) && !moduleAt(row2, modules, i11, i13, 9)
                                            && moduleAt(row2, modules, i11, i13, 10);
                                    if (finderLike) {
                                        score += 40;
                                    }
                                    if (finderLikeReversed) {
                                        score += 40;
                                    }
                                }
                            }
                        }
                        // Every 2x2 block of one color adds 3. Overlapping blocks count
                        // separately, so a solid 3x3 area adds 12.
                        for (int row3 = 0; row3 < size - 1; row3++) {
                            for (int i15 = 0; i15 < size - 1; i15++) {
                                boolean z2 = modules[row3][i15];
                                if (z2 == modules[row3][i15 + 1] && z2 == modules[row3 + 1][i15] && z2 == modules[row3 + 1][i15 + 1]) {
                                    score += 3;
                                }
                            }
                        }
                        int dark = 0;
                        for (boolean[] rowArr : modules) {
                            for (boolean z3 : rowArr) {
                                if (z3) {
                                    dark++;
                                }
                            }
                        }

                        int total = size * size;
                        // This is the ceiling of |dark share - 50%| measured in 5% steps. For size
                        // 21 (441 modules) with 243 dark, 450 / 441 rounds up to 2, adding 10.
                        // total is odd, so imbalance is at least 1 and this term never goes
                        // negative.
                        int imbalance = (Math.abs((dark * 20) - (total * 10)) + (total - 1)) / total;

                        score += (imbalance - 1) * 10;
                        // Only a strictly lower score replaces the best, so ties keep the lower
                        // mask number.
                        if (score < lowScore) {
                            bestMask = j10;
                            lowScore = score;
                        }
                        // undo the mask before trying the next one
                        applyMask(modules, reserved, j10, size);
                    }

                    // After the loop the grid is unmasked, and the format cells still hold mask
                    // 7's bits. Both are set again for the chosen mask.
                    applyMask(modules, reserved, bestMask, size);
                    drawFormatBits(modules, reserved, highCorrection, bestMask, size);
                    return new JsonParser(size, modules);
                }
            }
        }
        // Reached only when the text fits no version from 1 to 10 with either table pair.
        return null;
    }

    /**
     * The settings may be the palette itself or nested under "slots" or "colors". When both keys
     * hold objects, "slots" wins.
     */
    public static ColorPalette parsePalette(JsonValue json, ColorPalette fallback) {
        if (json.get("slots").value instanceof Map) {
            json = json.get("slots");
        } else if (json.get("colors").value instanceof Map) {
            json = json.get("colors");
        }
        // Starts from the fallback colors, so slots that are missing or fail to parse keep the
        // fallback value.
        HashMap map = new HashMap<>();
        if (fallback != null) {
            map.putAll(fallback.colors);
        }
        // Only names in SLOT_NAMES are read, and other keys are ignored.
        for (String slot : (List<String>) ColorPalette.SLOT_NAMES) {
            String text = json.get(slot).asStringOrNull();
            if (text != null) {
                Integer color = parseColor(text);
                if (color != null) {
                    map.put(slot, color.intValue());
                }
            }
        }
        String displayText = json.get("display").asStringOrNull();
        Integer display;
        if (displayText != null) {
            display = parseColor(displayText);
        } else {
            display = null;
        }
        // When "display" is missing or does not parse, the map's "display" takes the current "ink"
        // value, which may come from the fallback.
        if (display == null) {
            Integer ink = (Integer) map.get("ink");
            if (ink != null) {
                map.put("display", ink);
            }
        }
        return new ColorPalette(map);
    }

    /** Multiplies two elements of GF(2^8) modulo the QR polynomial 0x11D. */
    public static int multiply(int i, int i2) {
        int i3 = 0;
        for (int i4 = 7; -1 < i4; i4--) {
            // Bits of i2 are scanned from bit 7 down. The accumulator doubles each step, is
            // reduced when its bit 7 carries out, and gains i for each set bit. Inputs must be 0
            // to 255. For example, multiply(2, 128) doubles 2 seven times to 256, which reduces to
            // 29.
            i3 = (i3 >>> 7) * 285 ^ ((i3 << 1) ^ ((((i2 >>> i4) & 1) * i)));
        }
        return i3;
    }

    /**
     * Checks whether {@code now} (epoch seconds) lies between start and end, given either as
     * times of day or as dates.
     */
    public static boolean isActive(String start, String end, long now) {
        // A blank bound counts as absent, and with both bounds absent the window is always active.
        if (start == null || StringsKt.isBlank(start)) {
            start = null;
        }
        if (end == null || StringsKt.isBlank(end)) {
            end = null;
        }
        if (start == null && end == null) {
            return true;
        }
        Long startTime = parseTimeOfDay(start);
        Long endTime = parseTimeOfDay(end);
        // Time-of-day mode applies when either bound parses as a time, and a missing side defaults
        // to 0 or 86400. The second of the day is taken from now without any time-zone offset.
        if (start != null && startTime != null || end != null && endTime != null) {
            long secondOfDay = Math.floorMod(now, 86400L);
            long from = startTime != null ? startTime : 0L;
            long to = endTime != null ? endTime : 86400L;
            // a start after the end means the window wraps past midnight
            boolean outside = from <= to
                    ? secondOfDay < from || secondOfDay >= to
                    : secondOfDay < from && secondOfDay >= to;
            return !outside;
        }
        // In date mode, a bound that does not parse is ignored. The start is inclusive and an end
        // with a time is exclusive.
        Long startDate = parseDateTime(start);
        Long endDate = parseDateTime(end);
        if (startDate != null && now < startDate) {
            return false;
        }
        // an end given as a plain date includes that whole day
        return endDate == null || now < (end != null && end.length() == 10 ? endDate.longValue() + 86400L : endDate.longValue());
    }

    /** Parses "yyyy-MM-dd" with optional "THH:mm[:ss]" into epoch seconds, or returns null. */
    public static Long parseDateTime(String s) {
        Long result = null;
        if (s != null && s.length() >= 10) {
            try {
                int year = Integer.parseInt(s.substring(0, 4));
                int month = Integer.parseInt(s.substring(5, 7));
                int day = Integer.parseInt(s.substring(8, 10));
                // January and February count as months 10 and 11 of the previous year, so any leap
                // day falls at the end of the shifted year.
                if (month <= 2) {
                    year--;
                }
                // Subtracting 399 from negative years makes the division round down, so era is a
                // floor.
                int era = (year >= 0 ? year : year - 399) / 400;
                int yearOfEra = year - era * 400;
                // Days are counted from March in the shifted year. Month 3 maps to 0 and month 1
                // maps to 306.
                int dayOfYear = ((month + (month > 2 ? -3 : 9)) * 153 + 2) / 5 + day - 1;
                // Counts days in whole 400-year eras plus the days within the era. The offset
                // 719468 shifts the count so that the epoch day comes out as 0.
                long seconds = (era * 146097L + (yearOfEra / 4 + yearOfEra * 365 - yearOfEra / 100 + dayOfYear) - 719468L) * 86400L;
                // The time part needs 'T' or a space at index 10 and at least "HH:mm". Seconds are
                // added only when a colon follows the minutes.
                if (s.length() >= 16 && (s.charAt(10) == 'T' || s.charAt(10) == ' ')) {
                    long hours = Integer.parseInt(s.substring(11, 13)) * 3600L;
                    seconds += Integer.parseInt(s.substring(14, 16)) * 60L + hours;
                    if (s.length() >= 19 && s.charAt(16) == ':') {
                        seconds += (long) Integer.parseInt(s.substring(17, 19));
                    }
                }
                // Any parse failure is caught, so result stays null.
                result = seconds;
            } catch (Exception e) {}
        }
        return result;
    }

    public static LoopSpec parseAnimation(JsonValue json) {
        LoopSpec spec;
        // Anything that is not an object yields null. Missing fields take the defaults shown, and
        // period_ms is held at 200 or more.
        if (!(json.value instanceof Map)) {
            spec = null;
        } else {
            double none = 0.0F;
            spec = new LoopSpec(json.get("type").asString("breathe"), Math.max(200.0F, (float) json.get("period_ms").asDouble(4000.0F)),
                    (float) json.get("amount").asDouble(0.03F), (float) json.get("from").asDouble(1.1F), (float) json.get("to").asDouble(1.0F),
                    (float) json.get("dx").asDouble(none), (float) json.get("dy").asDouble(none), (float) json.get("dur_ms").asDouble(none));
        }
        return spec;
    }

    public static final float subtractIfPositive(float value, float amount) {
        // Only positive values are reduced, and they may go negative. (0.5, 1) gives -0.5, while
        // (0, 1) stays 0.
        return value > 0.0F ? value - amount : value;
    }

    /** Returns the element at the index if it is a Float and advances the index, else null. */
    public static final Float nextFloat(ArrayList list, IntRef index) {
        // getOrNull returns null past the end. Both that case and a non-Float element return null
        // without advancing the index.
        Object value = CollectionsKt.getOrNull(list, index.element);
        if (value instanceof Float) {
            index.element++;
            return (Float) value;
        }
        return null;
    }

    /** Parses "#rgb", "#rrggbb", "#rrggbbaa" or "rgb(a)(r, g, b[, a])" into an ARGB int, or returns null. */
    public static Integer parseColor(String s) {
        String trimmed = StringsKt.trim((CharSequence) s).toString();
        boolean hex = StringsKt.startsWith(trimmed, "#", false);
        Integer color = null;
        if (hex) {
            String digits = trimmed.substring(1);
            try {
                int length = digits.length();
                // Hex lengths other than 3, 6 or 8 leave color null.
                if (length != 3) {
                    if (length != 6) {
                        if (length == 8) {
                            String rgb = digits.substring(0, 6);
                            CharsKt.checkRadix(16);
                            // The six color digits and the two alpha digits are parsed separately.
                            // Parsing all eight as one int would throw for values above 7fffffff.
                            int rgbValue = Integer.parseInt(rgb, 16);
                            String alpha = digits.substring(6, 8);
                            CharsKt.checkRadix(16);
                            color = Integer.parseInt(alpha, 16) << 24 | rgbValue;
                        }
                    } else {
                        CharsKt.checkRadix(16);
                        color = Integer.parseInt(digits, 16) | 0xff000000;
                    }
                } else {
                    // Each short digit is doubled by multiplying by 17, so 'a' (10) becomes 170.
                    // Alpha is fully opaque.
                    int red = CharsKt.digitOf(digits.charAt(0), 16) * 17;
                    int green = CharsKt.digitOf(digits.charAt(1), 16) * 17;
                    color = CharsKt.digitOf(digits.charAt(2), 16) * 17 | (red << 16 | 0xff000000 | green << 8);
                }
            } catch (NumberFormatException e) {}
            return color;
        }
        if (trimmed.startsWith("rgb")) {
            // A missing '(' or ')' leaves the text unchanged on that side. Fewer than three
            // comma-separated parts yields null.
            String inner = StringsKt.substringAfter(trimmed, '(', trimmed);
            Iterable parts = StringsKt.split(StringsKt.substringBefore(inner, ')', inner), new char[]{','}, false, 0);
            ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : (Iterable<String>) parts) {
                list.add(StringsKt.trim((CharSequence) part).toString());
            }
            if (list.size() < 3) {
                return null;
            }
            Float red = StringsKt.toFloatOrNull((String) list.get(0));
            if (red != null) {
                float redValue = red;
                Float green = StringsKt.toFloatOrNull((String) list.get(1));
                if (green != null) {
                    float greenValue = green;
                    Float blue = StringsKt.toFloatOrNull((String) list.get(2));
                    if (blue != null) {
                        float blueValue = blue;
                        String alphaText = (String) CollectionsKt.getOrNull(list, 3);
                        Float alpha;
                        float alphaValue;
                        if (alphaText != null && (alpha = StringsKt.toFloatOrNull(alphaText)) != null) {
                            alphaValue = alpha;
                        } else {
                            alphaValue = 1.0F;
                        }
                        // Alpha is a 0 to 1 fraction and defaults to 1. "rgba(255, 0, 0, 0.5)"
                        // rounds 127.5 to 128 and gives 0x80FF0000.
                        int alphaBits = Math.round(RangesKt.coerceIn(alphaValue, 0.0F, 1.0F) * 255) << 24;
                        // Channels are truncated to int and clamped to 0 to 255. Parts after the
                        // fourth are ignored.
                        return RangesKt.coerceIn((int) redValue, 0, 255) << 16 | alphaBits | RangesKt.coerceIn((int) greenValue, 0, 255) << 8
                                | RangesKt.coerceIn((int) blueValue, 0, 255);
                    }
                }
            }
        }
        return null;
    }

    /** Reads a module along a row (axis 0) or a column (axis 1). */
    public static final boolean moduleAt(int axis, boolean[][] modules, int line, int start, int offset) {
        // For axis 1 the line is the column and start + offset is the row. Callers keep start +
        // offset below size.
        if (axis == 0) {
            return modules[line][start + offset];
        }
        return modules[start + offset][line];
    }

    /** Number of modules available for data and error correction in the given version. */
    public static int numRawDataModules(int version) {
        // Version 1 yields 208. Version 7 yields 1744, minus 140 for alignment patterns, minus 36,
        // which gives 1568.
        int result = (version * 16 + 128) * version + 64;
        if (version >= 2) {
            int numAlign = version / 7 + 2;
            result -= (numAlign * 25 - 10) * numAlign - 55;
            if (version >= 7) {
                // The 36 matches the two 18-module version-information copies that encode draws
                // from version 7 up.
                result -= 36;
            }
        }
        return result;
    }

    /**
     * Coordinates are column then row. Cells off the grid are skipped, and every written cell is
     * marked reserved so data placement and masking leave it alone.
     */
    public static void setFunctionModule(boolean[][] modules, boolean[][] reserved, int x, int y, boolean z, int size) {
        if (x >= 0 && x < size && y >= 0 && y < size) {
            modules[y][x] = z;
            reserved[y][x] = true;
        }
    }

    public static float totalDuration(SlideConfig scene, JsonValue config, int count) {
        JsonValue enter = config.get("item").get("enter");
        // stage is truncated to a whole number before being multiplied by the scene's
        // stageDuration.
        float stage = (int) config.get("stage").asDouble(0);
        float stageDuration = scene.stageDuration;
        // Takes the larger of two values: staggered items plus stages plus the enter delay and
        // duration, or the spotlight start. With 3 items, stagger 100, stage 1, stageDuration 800
        // and default enter, 1500 loses to 4 * 800 = 3200.
        return Math.max((float) Math.max(0, count - 1) * (float) config.get("stagger_ms").asDouble(100.0F) + stage * stageDuration
                + (enter.value instanceof Map ? (float) enter.get("delay_ms").asDouble(0.0F) + (float) enter.get("dur_ms").asDouble(500.0F) : 0.0F),
                (int) config.get("spotlight").get("start_stage").asDouble(4) * stageDuration);
    }

    public static final void runOnce(BooleanRef done, kotlin.jvm.functions.Function0 action) {
        if (!done.element) {
            // The flag is set before the action runs. An action that throws or re-enters with the
            // same ref does not run again.
            done.element = true;
            action.invoke();
        }
    }

    /** Parses "HH:mm" into seconds of the day, or returns null. */
    public static Long parseTimeOfDay(String s) {
        Long result = null;
        // Strings containing '-' are rejected, so date strings go to parseDateTime instead. Only
        // the first two fields are read: "8:30" and "08:30:15" both give 30600.
        if (s != null && s.length() >= 4 && StringsKt.contains(s, ':', false) && !StringsKt.contains(s, '-', false)) {
            try {
                List list = StringsKt.split(s, new char[]{':'}, false, 0);
                long hours = Integer.parseInt((String) list.get(0)) * 3600L;
                result = Integer.parseInt((String) list.get(1)) * 60L + hours;
            } catch (Exception e) {}
        }
        return result;
    }

    public static int withAlpha(int i, float f) {
        // The existing alpha is scaled by f, clamped to 0 to 1, and RGB is kept. Alpha 255 with
        // 0.5 becomes 128.
        return (i & 0xFFFFFF) | (Math.round(RangesKt.coerceIn(f, 0.0f, 1.0f) * ((i >>> 24) & 0xFF)) << 24);
    }

    /** Calendar year of the given epoch seconds (UTC). */
    public static int yearOf(long epochSeconds) {
        // This reverses parseDateTime's day count. Shifting by 719468 and using floorDiv keeps
        // days before the epoch correct.
        long days = Math.floorDiv(epochSeconds, 86400L) + 719468L;
        long era = Math.floorDiv(days, 146097L);
        long dayOfEra = days - 146097L * era;
        // The subtractions remove leap days, giving whole years since the era's start. Month
        // indices 10 and 11 are January and February.
        long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        long monthIndex = (5 * (dayOfEra - (yearOfEra / 4 + 365 * yearOfEra - yearOfEra / 100)) + 2) / 153;
        long month = monthIndex + (monthIndex < 10L ? 3 : -9);
        // Those two months belong to the next calendar year, hence the + 1. An input of 0 gives
        // month index 10, month 1, and year 1600 + 369 + 1 = 1970.
        return (int) (era * 400 + yearOfEra + (month <= 2L ? 1 : 0));
    }
}
