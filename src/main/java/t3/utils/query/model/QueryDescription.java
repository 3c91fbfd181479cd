package t3.utils.query.model;

import org.bson.Document;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Collation;

import app.utils.connman.Connection3;

/**
 * A find request built step by step, as run by collection tabs, the SQL tab and the shell; it keeps
 * the cursor of its last run open for the following pages.
 */
public class QueryDescription extends QueryPlan {

    private MongoCursor<Document> cursor;

    private QueryDescription(Connection3 connection, String database, String collection) {
        super(connection, database, collection);
    }

    public static QueryDescription forCollection(Connection3 connection, String database, String collection) {
        return new QueryDescription(connection, database, collection);
    }

    public static QueryDescription forCollection(String database, String collection) {
        return new QueryDescription(null, database, collection);
    }

    public QueryDescription withQuery(String query, String projection) {
        this.query = query;
        this.projection = projection;
        return this;
    }

    /** A query whose documents are counted; counting reads only the filter. */
    public QueryDescription withCountQuery(String query, String projection, boolean forceCount) {
        return withQuery(query, projection);
    }

    public QueryDescription withSort(String sort) {
        this.sort = sort;
        return this;
    }

    public QueryDescription withSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public QueryDescription withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public void allowDiskUse(boolean allowDiskUse) {
        this.allowDiskUse = allowDiskUse;
    }

    public void collation(Collation collation) {
        this.collation = collation;
    }

    public String getCollectionName() {
        return collection;
    }

    public boolean hasCursor() {
        return cursor != null;
    }

    public MongoCursor<Document> getCursor() {
        return cursor;
    }

    public void setCursor(MongoCursor<Document> cursor) {
        this.cursor = cursor;
    }
}
