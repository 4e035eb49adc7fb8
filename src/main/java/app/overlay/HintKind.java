/*
 * Enumerates five hint kinds; no behaviour is attached here.
 */
package app.overlay;

public enum HintKind {
    DET,
    IND,
    WARN,
    ARROW,
    NONE
}
