package app.overlay;

import java.util.concurrent.ThreadFactory;

/**
 * tpl-img runs at priority 4, one below normal. tpl-prep keeps its creator's daemon status.
 * fi-reports and tpl-raster are daemons, and tpl-raster wraps the task in TaskRunner2 mode 7.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public NamedThreadFactory(int i) {
        this.mode = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                Thread thread = new Thread(runnable, "tpl-img");
                thread.setPriority(4);
                return thread;
            case 1:
                return new Thread(runnable, "tpl-prep");
            case 2:
                Thread thread2 = new Thread(runnable, "fi-reports");
                thread2.setDaemon(true);
                return thread2;
            default:
                Thread thread3 = new Thread(new TaskRunner2(7, runnable), "tpl-raster");
                thread3.setDaemon(true);
                return thread3;
        }
    }
}
