/*
 * A single, lazily created history of the scripts run in IntelliShell, kept by BoundedHistory
 * under the list key "scripts" in script-history.settings. Its initial items come from the stored
 * maps, each turned into a BookmarkDataTableDefaults entry, before assignTimestamps is applied.
 */
package t3.eldanex.gui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BoundedHistory;

/**
 * The history of scripts and commands run in IntelliShell, oldest first.
 */
public class ShellHistory extends BoundedHistory {

    private static ShellHistory instance;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized ShellHistory getInstance() {
        if (instance == null) {
            instance = new ShellHistory();
        }
        return instance;
    }

    public List getHistory() {
        return getItems();
    }

    @Override
    protected String getListKey() {
        return "scripts";
    }

    @Override
    protected String getFileName() {
        return "script-history.settings";
    }

    @Override
    protected List getInitialItems() {
        List<BookmarkDataTableDefaults> items = new ArrayList<>();
        List<Map> stored = loadFromFile();
        // A null result from loadFromFile leaves the list empty; the AtomicBoolean given to
        // fromMap is not read afterwards.
        if (stored != null) {
            stored.forEach(map -> items.add(BookmarkDataTableDefaults.fromMap(map, new AtomicBoolean())));
        }
        return assignTimestamps(items);
    }
}
