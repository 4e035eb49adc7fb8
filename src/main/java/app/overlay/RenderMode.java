/*
 * Layer filter for scene drawing; TEXT also skips the background fill.
 */
package app.overlay;

public enum RenderMode {
    ALL, NONTEXT, TEXT
}
