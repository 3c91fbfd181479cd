/*
 * Holds a find query with its filter, projection and sort kept as JSON text and parsed each time a
 * document is asked for. openCursor combines all parts into one driver find, so changes made
 * through a subclass's setters take effect on the next cursor.
 */
package t3.utils.query.model;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Collation;

import app.utils.connman.Connection3;

/**
 * A find query: filter, projection and sort as JSON text, skip, limit, disk use and collation.
 * Explain and code generation read it.
 */
public class QueryPlan extends QueryBase {

    /**
     * The three JSON parts start as "{}", so an unset part parses to an empty document that
     * filters, projects or sorts nothing.
     */
    protected String query = "{}";
    protected String projection = "{}";
    protected String sort = "{}";
    protected int skip;
    /**
     * The driver reads a limit of 0 as no limit, and a skip of 0 as no skip.
     */
    protected int limit;
    protected boolean allowDiskUse;
    protected Collation collation;

    protected QueryPlan(Connection3 connection, String database, String collection) {
        super(connection, database, collection);
    }

    /**
     * Blank text, including null, gives an empty document; other text goes to Document.parse,
     * which throws on malformed JSON.
     */
    private static Document parse(String json) {
        return StringUtils.isBlank(json) ? new Document() : Document.parse(json);
    }

    public String getQueryText() {
        return query;
    }

    public Document getFilterDocument() {
        return parse(query);
    }

    public Document getProjectionDocument() {
        return parse(projection);
    }

    public Document getSortDocument() {
        return parse(sort);
    }

    /**
     * Parses the projection anew on each call; text such as "{ }" counts as no projection.
     */
    public boolean hasProjection() {
        return !getProjectionDocument().isEmpty();
    }

    public boolean hasSort() {
        return !getSortDocument().isEmpty();
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isAllowDiskUse() {
        return allowDiskUse;
    }

    public Collation getCollation() {
        return collation;
    }

    @Override
    public MongoCursor<Document> openCursor() {
        FindIterable<Document> find = target().find(getFilterDocument()).projection(getProjectionDocument())
                .sort(getSortDocument()).skip(skip).limit(limit).allowDiskUse(allowDiskUse);
        // Collation is set only when one was given, so the server's default applies otherwise.
        if (collation != null) {
            find.collation(collation);
        }
        return find.iterator();
    }
}
