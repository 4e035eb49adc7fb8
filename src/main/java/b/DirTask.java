package b;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Storage figures of a directory, as read by TimeSource kind 6: {total bytes, free bytes}. kind 2
 * is the app's files dir.
 */
public final class DirTask implements Function0 {
    public final int kind;
    public final File dir;

    public DirTask(int kind, File dir) {
        this.kind = kind;
        this.dir = dir;
    }

    @Override
    public final Object invoke() {
        return new long[]{this.dir.getTotalSpace(), this.dir.getUsableSpace()};
    }

    public final Object a() {
        return invoke();
    }
}
