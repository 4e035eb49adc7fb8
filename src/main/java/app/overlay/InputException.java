package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Checked exception; callers must catch or declare it.
 */
public final class InputException extends Exception {
    public InputException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
