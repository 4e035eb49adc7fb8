package app.overlay;

/**
 * Both modes run the callback if it is non-null; a null callback makes run a no-op.
 */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final g.a_2 callback;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.callback != null) {
                    this.callback.a();
                    return;
                }
                return;
            default:
                if (this.callback != null) {
                    this.callback.a();
                    return;
                }
                return;
        }
    }

    public CallbackRunner(g.a_2 callback, int i) {
        this.mode = i;
        this.callback = callback;
    }
}
