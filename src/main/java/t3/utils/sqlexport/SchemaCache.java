package t3.utils.sqlexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlTableDef;

/**
 * The field schemas sampled from collections, kept per connection and collection until sampled
 * again.
 */
public class SchemaCache {
    private final Map<String, SqlIdentifier> schemas = new ConcurrentHashMap<>();

    /** The cached schema of the collection, sampled from 50 documents when there is none. */
    public SqlIdentifier get(Connection3 connection, String database, String collection) {
        return schemas.computeIfAbsent(connection.getId() + "/" + database + "/" + collection,
                key -> sample(connection, database, collection, 50, null, new ArrayList<>()));
    }

    /** Samples up to size documents matching the filter (JSON, may be blank) into documents. */
    public static SqlIdentifier sample(Connection3 connection, String database, String collection, int size, String filter, List<Document> documents) {
        Document query = filter == null || filter.isBlank() ? new Document() : Document.parse(filter);
        connection.getDatabase(database).getCollection(collection).find(query).limit(size).into(documents);
        SqlTableDef table = new SqlTableDef();
        documents.forEach(table::observe);
        return new SqlIdentifier(new MongoCollection(connection.getId(), database, collection, table), collection, table);
    }
}
