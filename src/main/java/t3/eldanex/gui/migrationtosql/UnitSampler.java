/*
 * Runs SchemaCache sampling as a named background task and hands the schema and sampled documents
 * to the callback from inside that task. A default schema over an empty table definition is built
 * before sampling starts. It stays in place when the tab is already disposed or when sampling
 * throws a RuntimeException, which is only logged. Callers that touch widgets in the callback must
 * get back to the UI thread themselves.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.utils.BackgroundTasks;
import t3.utils.sqlexport.SchemaCache;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlTableDef;

/**
 * Samples the documents of a unit's collection in the background. The callback always gets a
 * schema: an empty one when the tab is gone or sampling failed.
 */
class UnitSampler {
    private final MigrationToSqlTab tab;

    UnitSampler(MigrationToSqlTab tab) {
        this.tab = tab;
    }

    void sample(Connection3 connection, String database, String collection, int size, BiConsumer<SqlIdentifier, List<Document>> callback) {
        // Same as the six-argument form, with a null filter.
        sample(connection, database, collection, size, callback, null);
    }

    void sample(Connection3 connection, String database, String collection, int size, BiConsumer<SqlIdentifier, List<Document>> callback, String filter) {
        BackgroundTasks.create(() -> {
            // SchemaCache.sample fills this list while it reads, so after a failure the callback
            // gets whatever was added before it.
            List<Document> documents = new ArrayList<>();
            SqlTableDef empty = new SqlTableDef();
            SqlIdentifier schema = new SqlIdentifier(new MongoCollection(connection.getId(), database, collection, empty), collection, empty);
            try {
                // The disposal check runs once, before sampling; a tab closed during sampling
                // still gets the callback.
                if (!tab.isDisposed()) schema = SchemaCache.sample(connection, database, collection, size, filter, documents);
            } catch (RuntimeException e) {
                Logger.warn(e, "Sampling " + database + "." + collection + " failed");
            }
            callback.accept(schema, documents);
            return null;
        }, "Sample " + collection);
    }
}
