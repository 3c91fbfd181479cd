package t3.core.history;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collection history data held in memory by collection, dropped when all history is cleared.
 */
public final class CollectionCache {

    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    private CollectionCache() {
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
