package b;

import java.util.Map;
import kotlin.collections.MapsKt;

/** kotlin.collections.EmptyMap (not public in kotlin-stdlib): INSTANCE is emptyMap(). */
public final class EmptyMap {
    public static final Map INSTANCE = MapsKt.emptyMap();

    private EmptyMap() {
    }
}
