package t3.operations.store;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import app.utils.connman.Connection3;
import t3.utils.AppDirectories;

/**
 * A database of a saved connection, and the folder under the settings folder where the history
 * of its collections is kept.
 */
public class DatabaseRef {
    private final Connection3 connection;
    private final String databaseName;

    public DatabaseRef(Connection3 connection, String databaseName) {
        this.connection = connection;
        this.databaseName = databaseName;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The folder of the collection's history, or null when the settings folder can't be used.
     */
    public Path getCollectionDir(String collectionName) {
        Path root = AppDirectories.resolveDirectory("history");
        return root == null ? null : root.resolve(connection.getId().toString()).resolve(encode(databaseName)).resolve(encode(collectionName));
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }
}
