/*
 * Keeps one lazily created store of saved scripts, read from the script-bookmark settings file.
 */
package t3.eldanex.gui.editor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.HistoryStore;
import t3.eldanex.gui.bookmark.LoadResult;
import t3.utils.AppDirectories;

/**
 * The store of saved IntelliShell scripts.
 */
public class BookmarkDataTable extends HistoryStore<BookmarkDataTableDefaults> {

    private static BookmarkDataTable instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BookmarkDataTable getInstance() {
        if (instance == null) {
            instance = new BookmarkDataTable();
        }
        return instance;
    }

    public static HistoryStore getStore() {
        return getInstance();
    }

    /** Incomplete when ids or timestamps had to be filled in. */
    @Override
    protected LoadResult getState() {
        List<BookmarkDataTableDefaults> items = new ArrayList<>();
        AtomicBoolean restored = new AtomicBoolean();
        List<Map> entries = loadEntries();
        // A null entry list yields an empty result that is not marked incomplete.
        if (entries != null) {
            entries.forEach(entry -> items.add(BookmarkDataTableDefaults.fromMap(entry, restored)));
        }
        // Checked before assignTimestamps fills in the gaps, so a missing timestamp is still seen
        // here.
        boolean untimed = items.stream().anyMatch(item -> item.getTimestamp() == null);
        // The single restored flag is shared by all entries, so one restored id marks the whole
        // load incomplete.
        return new LoadResult(assignTimestamps(items), untimed || restored.get());
    }

    @Override
    protected Path getFile() {
        return AppDirectories.getSettingsPath("script-bookmark.settings");
    }
}
