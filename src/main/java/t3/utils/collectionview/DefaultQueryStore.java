package t3.utils.collectionview;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.utils.connman.Connection3;
import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;

/**
 * The default query of each collection, loaded when its tab opens. Kept per connection, database
 * and collection in the settings folder.
 */
public class DefaultQueryStore {

    private final Path file = AppDirectories.getSettingsPath("default-queries.settings");

    private static String key(final Connection3 connection, final String database, final String collection) {
        return (connection == null ? "" : connection.getId()) + "/" + database + "/" + collection;
    }

    /** Stores the query as the default, or with null removes the default. */
    public synchronized void saveDefault(final Connection3 connection, final String database, final String collection, final JsonText query) {
        final Map<String, Object> map = SettingsFiles.read(file);
        final Map<String, Object> defaults = map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
        if (query == null) {
            defaults.remove(key(connection, database, collection));
        } else {
            defaults.put(key(connection, database, collection), query.getStorageMap());
        }
        SettingsFiles.write(file, defaults);
    }

    /** The default query, or the empty query when none is set. */
    public synchronized JsonText loadDefault(final Connection3 connection, final String database, final String collection) {
        final Map<String, Object> defaults = SettingsFiles.read(file);
        final Object stored = defaults == null ? null : defaults.get(key(connection, database, collection));
        return stored instanceof Map ? JsonText.fromMap((Map) stored, new AtomicBoolean()) : new JsonText(null);
    }
}
