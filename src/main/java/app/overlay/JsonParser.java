/*
 * Reads JSON from a string by recursive descent, with one cursor, pos, that every read method
 * advances. readValue looks at the character under the cursor and returns a LinkedHashMap for
 * objects, an ArrayList for arrays, a String, a Boolean, null or a Double. It calls
 * skipWhitespace, readString and expectLiteral as helpers, so the cursor must sit on the start of
 * a value when it is called. Syntax errors raise IllegalArgumentException carrying the cursor
 * position. The second constructor instead makes the object a QR symbol holder, with the size in
 * pos and the module grid in source.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import kotlin.text.CharsKt;

// Also holds a QR symbol (size and module grid) through the second constructor.
public final class JsonParser {
    // QR tables for versions 1-10: error correction codewords per block and block counts for levels M and L.
    public static final int[] EC_CODEWORDS_M = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    /**
     * Each table is indexed by QR version, and index 0 is a zero placeholder. For example, version
     * 5 at level M reads EC_CODEWORDS_M[5] = 24 and BLOCKS_M[5] = 2.
     */
    public static final int[] BLOCKS_M = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    public static final int[] EC_CODEWORDS_L = {0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18};
    public static final int[] BLOCKS_L = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4};
    // Alignment pattern positions per QR version.
    public static final int[][] ALIGNMENT_POSITIONS = {new int[0], new int[0], {6, 18}, {6, 22}, {6, 26}, {6, 30},
            {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};

    /**
     * A String in parser form and a boolean[][] in QR form. Every parser method casts it to
     * String, so calling one on a QR instance throws ClassCastException.
     */
    public final Serializable source;

    /**
     * In parser form, this is the index of the next unread character. In QR form, it stores the
     * symbol size.
     */
    public int pos;

    /**
     * The size is kept in pos, and the module grid is kept in source.
     */
    public JsonParser(int size, boolean[][] modules) {
        this.pos = size;
        this.source = modules;
    }

    /**
     * The cursor starts at 0, so parsing begins at the first character of the string.
     */
    public JsonParser(String str) {
        this.source = str;
    }

    /**
     * Checks that the text at the cursor begins with str, then moves past it. For example, on
     * "true," at 0 the cursor moves 4 places to the comma.
     */
    public final void expectLiteral(String str, Boolean bool) {
        int start = this.pos;
        String text = (String) this.source;
        Intrinsics.checkNotNullParameter(text, "<this>");
        if (!text.startsWith(str, start)) {
            throw new IllegalArgumentException("bad literal at " + this.pos);
        }
        this.pos = str.length() + this.pos;
    }

    public final String readString() {
        this.pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            int at = this.pos;
            Serializable serializable = this.source;
            if (at >= ((String) serializable).length()) {
                // Reaching the end of the text before a closing quote raises this error.
                throw new IllegalArgumentException("unterminated string");
            }
            int current = this.pos;
            this.pos = current + 1;
            char ch = ((String) serializable).charAt(current);
            if (ch != '\"') {
                if (ch == '\\') {
                    int escapeAt = this.pos;
                    this.pos = escapeAt + 1;
                    char escaped = ((String) serializable).charAt(escapeAt);
                    int code = 0;
                    // The escapes n, t, r, b and f map to character codes 10, 9, 13, 8 and 12,
                    // which are appended below.
                    if (escaped == 'n') {
                        code = 10;
                    } else if (escaped == 't') {
                        code = 9;
                    } else if (escaped == 'r') {
                        code = 13;
                    } else if (escaped == 'b') {
                        code = 8;
                    } else if (escaped == 'f') {
                        code = 12;
                    } else {
                        // Any other escaped character is appended as it is, which covers \", \\
                        // and \/.
                        if (escaped != 'u') {
                            sb.append(escaped);
                        } else {
                            int start = this.pos;
                            // Takes exactly four hex digits after the u. For example, 0041 parses
                            // to 65, the character 'A'.
                            String hex = ((String) serializable).substring(start, start + 4);
                            Intrinsics.checkNotNullExpressionValue(hex, "substring(...)");
                            CharsKt.checkRadix(16);
                            sb.append((char) Integer.parseInt(hex, 16));
                            this.pos += 4;
                        }
                        // These branches have already appended their character, so they skip the
                        // shared append below.
                        continue;
                    }
                    sb.append((char) code);
                } else {
                    sb.append(ch);
                }
            } else {
                String result = sb.toString();
                Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                return result;
            }
        }
    }

    /**
     * Picks the kind of value from its first character. It recurses for object members and array
     * items, so nesting depth is limited only by the call stack.
     */
    public final Serializable readValue() {
        int at = this.pos;
        Serializable serializable = this.source;
        if (at >= ((String) serializable).length()) {
            throw new IllegalArgumentException("unexpected end");
        }
        char ch = ((String) serializable).charAt(this.pos);
        if (ch == '{') {
            this.pos++;
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            skipWhitespace();
            // An empty object is detected right after the whitespace that follows the brace.
            if (((String) serializable).charAt(this.pos) == '}') {
                this.pos++;
                return linkedHashMap;
            }
            char separator;
            do {
                skipWhitespace();
                // Keys must be strings, because readString consumes the key's first character as
                // its quote.
                String key = readString();
                skipWhitespace();
                int colonAt = this.pos;
                this.pos = colonAt + 1;
                if (((String) serializable).charAt(colonAt) != ':') {
                    throw new IllegalArgumentException("expected ':' at " + this.pos);
                }
                skipWhitespace();
                // With a duplicate key, the later value replaces the earlier one, and the key
                // keeps its first insertion position.
                linkedHashMap.put(key, readValue());
                skipWhitespace();
                // A comma continues the loop; any other character ends it and must be the closing
                // brace.
                separator = ((String) serializable).charAt(this.pos);
                this.pos++;
            } while (separator == ',');
            if (separator != '}') {
                throw new IllegalArgumentException("bad object at " + this.pos);
            }
            return linkedHashMap;
        } else if (ch == '[') {
            this.pos++;
            ArrayList arrayList = new ArrayList();
            skipWhitespace();
            // An empty array is detected the same way as an empty object.
            if (((String) serializable).charAt(this.pos) == ']') {
                this.pos++;
                return arrayList;
            }
            char separator;
            do {
                skipWhitespace();
                arrayList.add(readValue());
                skipWhitespace();
                // Items are separated by commas, and any other character must be ']'.
                separator = ((String) serializable).charAt(this.pos);
                this.pos++;
            } while (separator == ',');
            if (separator != ']') {
                throw new IllegalArgumentException("bad array at " + this.pos);
            }
            return arrayList;
        } else if (ch == '\"') {
            return readString();
        } else {
            if (ch == 't') {
                Boolean bool = Boolean.TRUE;
                expectLiteral("true", bool);
                return bool;
            } else if (ch == 'f') {
                Boolean bool2 = Boolean.FALSE;
                expectLiteral("false", bool2);
                return bool2;
            } else if (ch == 'n') {
                expectLiteral("null", null);
                return null;
            } else if (ch == '-' || ('0' <= ch && ch < ':')) {
                int start = this.pos;
                if (((String) serializable).charAt(start) == '-') {
                    this.pos++;
                }
                // Collects any run of digits, '.', 'e', 'E', '+' and '-', and leaves validation to
                // Double.parseDouble. For example, "-12.5e3" becomes -12500.0 and 7 becomes 7.0. A
                // malformed run such as "1-2" raises NumberFormatException, which is a subclass of
                // IllegalArgumentException.
                while (this.pos < ((String) serializable).length()) {
                    char digit = ((String) serializable).charAt(this.pos);
                    if (!('0' <= digit && digit < ':') && ((String) serializable).charAt(this.pos) != '.' && ((String) serializable).charAt(this.pos) != 'e' && ((String) serializable).charAt(this.pos) != 'E' && ((String) serializable).charAt(this.pos) != '+' && ((String) serializable).charAt(this.pos) != '-') {
                        break;
                    }
                    this.pos++;
                }
                String number = ((String) serializable).substring(start, this.pos);
                Intrinsics.checkNotNullExpressionValue(number, "substring(...)");
                return Double.valueOf(Double.parseDouble(number));
            } else {
                throw new IllegalArgumentException("unexpected '" + ch + "' at " + this.pos);
            }
        }
    }

    /**
     * Moves the cursor past whitespace as defined by Kotlin's isWhitespace, and stops at the first
     * other character or at the end of the text.
     */
    public final void skipWhitespace() {
        while (true) {
            int at = this.pos;
            Serializable serializable = this.source;
            if (at < ((String) serializable).length() && CharsKt.isWhitespace(((String) serializable).charAt(this.pos))) {
                this.pos++;
            } else {
                return;
            }
        }
    }
}
