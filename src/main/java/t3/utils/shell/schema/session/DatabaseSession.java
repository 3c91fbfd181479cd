package t3.utils.shell.schema.session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.bson.Document;

import app.utils.connman.Connection3;

/**
 * Reads collection names and sampled field names of a connection's databases through the driver.
 */
public class DatabaseSession implements QueryProvider {

    private static final int SAMPLE_SIZE = 50;

    private final Supplier<Connection3> connection;
    private final Supplier<String> database;

    /** The connection is asked for on each read, so that a session follows its tab to a new connection. */
    public DatabaseSession(Supplier<Connection3> connection, Supplier<String> database) {
        this.connection = connection;
        this.database = database;
    }

    /** The database the session works on now. */
    public String getDatabase() {
        return database.get();
    }

    @Override
    public List<String> listCollections(String database) {
        return connection.get().getCollectionNames(database, false);
    }

    /** Field paths (nested ones dotted) of the first documents of the collection. */
    @Override
    public List<String> listFields(String database, String collection) {
        Set<String> fields = new LinkedHashSet<>();
        for (Document document : connection.get().getDatabase(database).getCollection(collection).find().limit(SAMPLE_SIZE)) {
            collect("", document, fields);
        }
        return new ArrayList<>(fields);
    }

    private static void collect(String prefix, Document document, Set<String> fields) {
        document.forEach((key, value) -> {
            fields.add(prefix + key);
            if (value instanceof Document) {
                collect(prefix + key + ".", (Document) value, fields);
            }
        });
    }
}
