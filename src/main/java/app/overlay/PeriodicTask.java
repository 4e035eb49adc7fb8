package app.overlay;

/**
 * Kind 1 is the watchdog round: a frame capture every 10 s while the player runs. Kind 0 is the
 * retry after a film start: it wakes the package checker for an early check.
 */
public final class PeriodicTask implements Runnable {
    public final FilmPlayerView view;
    public final int kind;

    public PeriodicTask(FilmPlayerView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            if (!this.view.playerStarted || this.view.released) {
                return;
            }
            try {
                FilmPlayerView.captureFrame(this.view);
            } catch (Throwable t) {
                this.view.logLine("watchdog: capture failed: " + t);
            }
            this.view.mainHandler.postDelayed(this, 10000L);
            return;
        }
        LiveUpdater updater = this.view.liveUpdater;
        if (updater != null) {
            synchronized (updater.lock) {
                updater.wakeRequested = true;
                updater.lock.notifyAll();
            }
        }
    }
}
