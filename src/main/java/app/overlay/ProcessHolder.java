package app.overlay;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ProcessHolder {
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile Process process;
    public final AtomicReference state = new AtomicReference(new NativeProbeSample(0L, 0L, 0L, 0L, 0, 16383));
    public volatile Thread workerThread;

    /** The `dumpsys SurfaceFlinger --latency` sampling loop (TaskRunner2 kind 2), until stop(). */
    public final void runLoop() {
        new TaskRunner2(2, this).run();
    }

    /**
     * Each volatile field is read once into a local, so a concurrent change cannot slip in between
     * the null check and the call. The process field itself is left set.
     */
    public final void stop() {
        this.running.set(false);

        Process activeProcess = this.process;
        if (activeProcess != null) {
            activeProcess.destroy();
        }

        Thread activeThread = this.workerThread;
        if (activeThread != null) {
            activeThread.interrupt();
        }

        this.workerThread = null;
        // Resets to the same initial sample as the field initializer.
        this.state.set(new NativeProbeSample(0L, 0L, 0L, 0L, 0, 16383));
    }
}
