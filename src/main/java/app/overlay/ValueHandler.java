package app.overlay;

import kotlin.jvm.functions.Function1;

/** A callback that takes one value. PendingCallback hands its pending value to one through invoke(value). */
public interface ValueHandler extends Function1 {
}
