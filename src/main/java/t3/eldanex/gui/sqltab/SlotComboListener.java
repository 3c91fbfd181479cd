/*
 * Keeps the history of SQL queries run in the tab as one lazily created BoundedHistory, stored
 * under the key queries in sql-history.settings.
 */
package t3.eldanex.gui.sqltab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BoundedHistory;

/**
 * The history of SQL queries run in the SQL tab, oldest first.
 */
public class SlotComboListener extends BoundedHistory {

    private static SlotComboListener instance;

    /**
     * Synchronized so only one instance is ever created.
     */
    public static synchronized SlotComboListener getInstance() {
        if (instance == null) {
            instance = new SlotComboListener();
        }
        return instance;
    }

    @Override
    protected String getListKey() {
        return "queries";
    }

    @Override
    protected String getFileName() {
        return "sql-history.settings";
    }

    @Override
    protected List getInitialItems() {
        List<ChartBookmark> items = new ArrayList<>();
        List<Map> stored = loadFromFile();
        // A null list adds nothing. Each entry gets a fresh flag that is not checked afterwards,
        // so a restored id does not mark this load as incomplete.
        if (stored != null) {
            stored.forEach(map -> items.add(ChartBookmark.fromMap(map, new AtomicBoolean())));
        }
        return assignTimestamps(items);
    }
}
