package app.overlay;

import java.io.File;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Matches files whose name is checked against ".tmp" by endsWith and that are at least 600000 ms (ten
 * minutes) older than the cutoff.
 */
public final class StaleTempFilter extends Lambda implements Function1 {
    public final long cutoff;
    public final long staleAfterMillis;

    public StaleTempFilter(long cutoff) {
        super(1);
        this.cutoff = cutoff;
        this.staleAfterMillis = 600000L;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean z;
        File file = (File) obj;
        Intrinsics.checkNotNullParameter(file, "it");
        if (file.isFile()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // File.lastModified returns 0 when the time is unknown, so such files always count as
            // stale.
            if (StringsKt.endsWith(name, ".tmp", false) && this.cutoff - file.lastModified() >= this.staleAfterMillis) {
                z = true;
                return Boolean.valueOf(z);
            }
        }
        z = false;
        return Boolean.valueOf(z);
    }
}
