package f;

import java.io.File;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt: y = readText in UTF-8. */
public final class i {
    private i() {
    }

    public static String y(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }
}
