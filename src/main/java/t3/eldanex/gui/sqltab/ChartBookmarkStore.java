/*
 * Keeps the saved SQL queries in one lazily created store, backed by sql-bookmark.settings in the
 * settings directory. On load, each stored map becomes a ChartBookmark. The result is flagged when
 * any entry lacked a timestamp or had its id restored.
 */
package t3.eldanex.gui.sqltab;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.HistoryStore;
import t3.eldanex.gui.bookmark.LoadResult;
import t3.utils.AppDirectories;

/**
 * The store of saved SQL queries.
 */
public class ChartBookmarkStore extends HistoryStore<ChartBookmark> {

    private static ChartBookmarkStore instance;

    /**
     * Synchronized so two first callers cannot each build a store.
     */
    public static synchronized ChartBookmarkStore getInstance() {
        if (instance == null) {
            instance = new ChartBookmarkStore();
        }
        return instance;
    }

    public static HistoryStore getStore() {
        return getInstance();
    }

    /** Incomplete when ids or timestamps had to be filled in. */
    @Override
    protected LoadResult getState() {
        List<ChartBookmark> items = new ArrayList<>();
        AtomicBoolean restored = new AtomicBoolean();
        // A null entry list yields an empty list of items rather than an error.
        List<Map> entries = loadEntries();
        if (entries != null) {
            entries.forEach(entry -> items.add(ChartBookmark.fromMap(entry, restored)));
        }
        // Checked before assignTimestamps fills in the missing timestamps, so the flag still sees
        // them.
        boolean untimed = items.stream().anyMatch(item -> item.getTimestamp() == null);
        return new LoadResult(assignTimestamps(items), untimed || restored.get());
    }

    @Override
    protected Path getFile() {
        return AppDirectories.getSettingsPath("sql-bookmark.settings");
    }
}
