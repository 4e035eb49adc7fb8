/*
 * Single shared instance of PlayerUtil that declares no members of its own.
 */
package app.overlay;

public final class NoTransition extends PlayerUtil {
    public static final NoTransition INSTANCE = new NoTransition();
}
