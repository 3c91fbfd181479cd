package app.utils.connman;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys of the saved connections, registered when the connection manager starts.
 */
public final class KnownKeys {
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();

    private KnownKeys() {
    }

    public static void register(Collection<String> keys) {
        KEYS.addAll(keys);
    }
}
