package b;

import java.util.Map;
import kotlin.collections.MapsKt;

/** kotlin.collections.EmptyMap: a is emptyMap(). */
public final class s {
    public static final Map a = MapsKt.emptyMap();

    private s() {
    }
}
