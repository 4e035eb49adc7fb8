package b;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** kotlin.collections.EmptyMap (not public in kotlin-stdlib), read as a Map: a is the one instance. */
public final class s extends AbstractMap<Object, Object> {
    public static final s a = new s();

    private s() {
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
