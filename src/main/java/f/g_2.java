package f;

import java.io.File;
import java.util.Iterator;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.sequences.Sequence;

/** kotlin.io.FileTreeWalk: the files under a directory, walked in the given direction. */
public final class g_2 implements Sequence<File> {
    private final Sequence<File> walk;

    public g_2(File start, FileWalkDirection direction, int unused) {
        this.walk = FilesKt.walk(start, direction);
    }

    @Override
    public Iterator<File> iterator() {
        return walk.iterator();
    }
}
