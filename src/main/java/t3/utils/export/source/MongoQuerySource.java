/*
 * Keeps each find option as the text the user typed and parses it only when the query runs. read
 * applies the filter, projection, sort, skip, limit, disk use, hint and collation to a find on the
 * collection. readAfter keeps only the filter and projection, adds a greater-than condition on one
 * field and sorts by that field, so a caller can resume after the last value it saw. toMap saves
 * every field and the map constructor reads each one back, while the main constructor leaves the
 * hint unset.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import com.mongodb.client.FindIterable;

import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.ExportSelectionListener;
import t3.utils.QueryScriptBuilder;

/**
 * A find query on one collection: filter, projection, sort, skip, limit, hint and collation, each
 * kept as the JSON text the user typed.
 */
public class MongoQuerySource extends ExportSource {

    private String query;
    private String projection;
    private String sort;
    private int skip;
    /**
     * Passed straight to the driver's limit, where 0 means no limit.
     */
    private int limit;
    private boolean allowDiskUse;
    private String hint;
    private String collation;
    /**
     * Saved by its enum name in toMap.
     */
    private ExportSelectionListener selection = ExportSelectionListener.ALL_DOCUMENTS;

    public MongoQuerySource(UUID connectionId, String database, String collection, String query, String projection,
            String sort, int skip, int limit, boolean allowDiskUse, String collation) {
        super(connectionId, database, collection);
        this.query = query;
        this.projection = projection;
        this.sort = sort;
        this.skip = skip;
        this.limit = limit;
        this.allowDiskUse = allowDiskUse;
        this.collation = collation;
    }

    protected MongoQuerySource(Map map) {
        super(map);
        query = (String) map.get("query");
        projection = (String) map.get("projection");
        sort = (String) map.get("sort");
        // Numbers from the map may be of any Number type, so they are narrowed with intValue; a
        // missing key gives 0.
        skip = ((Number) map.getOrDefault("skip", 0)).intValue();
        limit = ((Number) map.getOrDefault("limit", 0)).intValue();
        allowDiskUse = Boolean.TRUE.equals(map.get("allowDiskUse"));
        hint = (String) map.get("hint");
        collation = (String) map.get("collation");
        selection = ExportSelectionListener.toSelection(ExportSelectionListener.fromSelection(map.get("selection")));
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.FIND_QUERY;
    }

    @Override
    public Iterable<Document> read(Connection3 connection) {
        FindIterable<Document> find = connection.getDatabase(database).getCollection(collection).find(parse(query))
                .projection(parse(projection)).sort(parse(sort)).skip(skip).limit(limit).allowDiskUse(allowDiskUse);
        if (StringUtils.isNotBlank(hint)) {
            // A hint starting with { is taken as an index key document, and anything else as an
            // index name; for example, {a: 1} versus a_1.
            find = hint.trim().startsWith("{") ? find.hint(Document.parse(hint)) : find.hintString(hint.trim());
        }
        // Only a null collation leaves the server default; any other text is handed to
        // parseCollation.
        return collation == null ? find : find.collation(DocumentConverter.parseCollation(collation));
    }

    @Override
    public Iterable<Document> readAfter(Connection3 connection, String field, Object value) {
        // Sort, skip, limit, hint and collation are ignored here. For example, with field _id and
        // value 42, the filter is {$and: [query, {_id: {$gt: 42}}]}, sorted by _id ascending; with
        // a null value, the empty after() document keeps every match.
        return connection.getDatabase(database).getCollection(collection)
                .find(new Document("$and", List.of(parse(query), after(field, value)))).projection(parse(projection))
                .sort(new Document(field, 1)).allowDiskUse(allowDiskUse);
    }

    private static Document parse(String json) {
        // Blank text becomes an empty document, which means match all for a filter and no effect
        // for a projection or sort.
        return StringUtils.isBlank(json) ? new Document() : Document.parse(json);
    }

    @Override
    public boolean hasIdField() {
        Object id = parse(projection).get("_id");
        // Only _id set to false or to a numeric 0 in the projection removes the id; for example,
        // {_id: 0} gives false, while {name: 1} or no projection gives true.
        return !(Boolean.FALSE.equals(id) || id instanceof Number && ((Number) id).intValue() == 0);
    }

    /** The query's connection, needed to open or paste the query; null for a query without one. */
    public UUID getQueryRef() {
        return connectionId;
    }

    public String getQueryText() {
        return QueryScriptBuilder.build(collection, query, projection, sort, skip, limit, allowDiskUse,
                DocumentConverter.parseCollation(collation));
    }

    @Override
    public String getDisplayName() {
        // A blank query is shown as {}.
        return super.getDisplayName() + " " + StringUtils.defaultIfBlank(query, "{}");
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getProjection() {
        return projection;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public ExportSelectionListener getSelection() {
        return selection;
    }

    public void setSelection(ExportSelectionListener selection) {
        this.selection = selection;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("query", query);
        map.put("projection", projection);
        map.put("sort", sort);
        map.put("skip", skip);
        map.put("limit", limit);
        map.put("allowDiskUse", allowDiskUse);
        map.put("hint", hint);
        map.put("collation", collation);
        map.put("selection", selection.name());
        return map;
    }
}
