/*
 * A lazily created shared store of JsonText entries kept in the "query-bookmark.settings" file.
 * getState turns the stored maps into entries and passes them through assignTimestamps. It also
 * reports whether anything was filled in while loading.
 */
package t3.utils.format;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.HistoryStore;
import t3.eldanex.gui.bookmark.LoadResult;
import t3.utils.AppDirectories;
import t3.utils.collectionview.JsonText;

/**
 * Store of the saved collection queries (bookmarks), kept in "query-bookmark.settings".
 */
public class SlotColorsPanel extends HistoryStore<JsonText> {

    private static SlotColorsPanel instance;

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized SlotColorsPanel getInstance() {
        if (instance == null) {
            instance = new SlotColorsPanel();
        }
        return instance;
    }

    public static HistoryStore<JsonText> getStore() {
        return getInstance();
    }

    @Override
    protected LoadResult getState() {
        List<Map> stored = loadEntries();
        List<JsonText> queries = new ArrayList<>();
        AtomicBoolean idRestored = new AtomicBoolean();
        // A null result from loadEntries gives an empty list.
        if (stored != null) {
            stored.forEach(map -> queries.add(JsonText.fromMap(map, idRestored)));
        }
        // Checked before assignTimestamps, so it is true when any stored entry had no timestamp.
        // It is combined with the flag JsonText.fromMap sets when it restores an id.
        boolean timestampsAdded = queries.stream().anyMatch(q -> q.getTimestamp() == null);
        return new LoadResult(assignTimestamps(queries), timestampsAdded || idRestored.get());
    }

    @Override
    protected Path getFile() {
        return AppDirectories.getSettingsPath("query-bookmark.settings");
    }
}
