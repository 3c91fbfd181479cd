/*
 * Runs a described find query against its database and collection through a connection and returns
 * the matching documents. Filter, projection, sort, skip and limit come from the query, and the
 * flags passed in are added to those options.
 */
package t3.utils.documents.pipeline.readers;

import org.bson.Document;

import com.mongodb.client.FindIterable;

import app.utils.connman.Connection3;
import t3.utils.query.model.QueryDescription;

/**
 * The documents a find query returns, read through the given connection.
 */
public class QueryDocumentReader implements Iterable<Document> {

    private final Connection3 connection;
    private final QueryDescription query;
    private final boolean allowDiskUse;
    private final boolean noCursorTimeout;

    public QueryDocumentReader(Connection3 connection, QueryDescription query, boolean allowDiskUse,
            boolean noCursorTimeout) {
        this.connection = connection;
        this.query = query;
        this.allowDiskUse = allowDiskUse;
        this.noCursorTimeout = noCursorTimeout;
    }

    @Override
    public java.util.Iterator<Document> iterator() {
        // Disk use is allowed when either this reader's flag or the query asks for it; the cursor
        // timeout comes only from the reader's flag.
        FindIterable<Document> find = connection.getDatabase(query.getDatabase()).getCollection(query.getCollection())
                .find(query.getFilterDocument()).projection(query.getProjectionDocument()).sort(query.getSortDocument())
                .skip(query.getSkip()).limit(query.getLimit()).allowDiskUse(allowDiskUse || query.isAllowDiskUse())
                .noCursorTimeout(noCursorTimeout);
        // Collation is applied only when the query has one; each call to iterator runs the query
        // again and opens a new cursor.
        return (query.getCollation() == null ? find : find.collation(query.getCollation())).iterator();
    }
}
