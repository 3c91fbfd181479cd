package t3.utils.tasks.index.copy;

import java.util.List;

import org.bson.Document;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection3;
import t3.utils.export.InsertMode;

/**
 * Creates copied indexes on a collection. With ABORT the first index that cannot be created stops
 * the copy; otherwise such indexes are skipped.
 */
public class IndexCopyTask {

    private final Connection3 connection;
    private final String database;
    private final String collection;
    private final InsertMode mode;
    private final IndexCopyProcessor processor = new IndexCopyProcessor();
    private MongoDatabase target;

    public IndexCopyTask(Connection3 connection, String database, String collection, InsertMode mode) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.mode = mode;
    }

    public IndexCopyProcessor getProcessor() {
        return processor;
    }

    public void open() {
        if (connection.isClosed()) {
            throw new IllegalStateException("The target connection was closed.");
        }
        target = connection.getDatabase(database);
    }

    /** Creates the indexes described by the index documents (as listIndexes returns them). */
    public void copy(List items) {
        for (Object item : items) {
            Document index = new Document((Document) item);
            index.remove("v");
            index.remove("ns");
            try {
                target.runCommand(new Document("createIndexes", collection).append("indexes", List.of(index)));
            } catch (MongoCommandException e) {
                if (mode == InsertMode.ABORT) {
                    throw e;
                }
            }
        }
    }

    public void close() {
        target = null;
    }
}
