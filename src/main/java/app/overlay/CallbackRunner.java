package app.overlay;

import kotlin.jvm.functions.Function0;

/**
 * Both modes run the callback if it is non-null; a null callback makes run a no-op.
 */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final Function0 callback;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.callback != null) {
                    this.callback.invoke();
                    return;
                }
                return;
            default:
                if (this.callback != null) {
                    this.callback.invoke();
                    return;
                }
                return;
        }
    }

    public CallbackRunner(Function0 callback, int i) {
        this.mode = i;
        this.callback = callback;
    }
}
