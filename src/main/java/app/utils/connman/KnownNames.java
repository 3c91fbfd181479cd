package app.utils.connman;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names under which saved connections are known, registered when the connection manager
 * starts.
 */
public final class KnownNames {
    private static final Set<String> NAMES = ConcurrentHashMap.newKeySet();

    private KnownNames() {
    }

    public static void register(Collection<String> names) {
        NAMES.addAll(names);
    }
}
