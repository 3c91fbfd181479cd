/*
 * Provides one shared BoundedHistory of JsonText queries, supplying its list key, its settings
 * file name and the items read back from that file.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BoundedHistory;

/**
 * The queries run in collection tabs, newest last, shared by all tabs and kept on disk.
 */
public final class QueryHistoryStore extends BoundedHistory {

    private static QueryHistoryStore instance;

    /**
     * Synchronized so two threads asking at once cannot create two stores; later calls return the
     * same one.
     */
    public static synchronized QueryHistoryStore instance() {
        if (instance == null) {
            instance = new QueryHistoryStore();
        }
        return instance;
    }

    public boolean addEntry(final JsonText query) {
        return add(query);
    }

    @Override
    protected String getListKey() {
        return "queries";
    }

    @Override
    protected String getFileName() {
        return "collection-query-history.settings";
    }

    @Override
    protected List getInitialItems() {
        final List<JsonText> items = new ArrayList<>();
        final List stored = loadFromFile();
        // A null result from loadFromFile leaves the history empty instead of failing.
        if (stored != null) {
            for (final Object map : stored) {
                // Each stored entry must be a map; the idRestored flag is a fresh one that is
                // dropped, so newly made ids are not reported.
                items.add(JsonText.fromMap((Map) map, new AtomicBoolean()));
            }
        }
        return items;
    }
}
