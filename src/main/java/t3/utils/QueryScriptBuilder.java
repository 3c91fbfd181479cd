package t3.utils;

import org.apache.commons.lang3.StringUtils;

import com.mongodb.client.model.Collation;

/**
 * Writes a find query as mongo shell script text, e.g.
 * db.getCollection("c").find({a: 1}, {b: 1}).sort({c: -1}).skip(10).limit(5).
 */
public final class QueryScriptBuilder {

    private QueryScriptBuilder() {
    }

    /** Empty projection and sort, zero skip and limit and a null collation are left out. */
    public static String build(String collection, String query, String projection, String sort, int skip, int limit,
            boolean allowDiskUse, Collation collation) {
        StringBuilder script = new StringBuilder("db.getCollection(\"").append(ScriptStrings.escapeQuotes(collection))
                .append("\").find(").append(StringUtils.isBlank(query) ? "{}" : query.trim());
        if (!TextUtils2.isEmptyJson(projection)) {
            script.append(", ").append(projection.trim());
        }
        script.append(")");
        if (!TextUtils2.isEmptyJson(sort)) {
            script.append(".sort(").append(sort.trim()).append(")");
        }
        if (collation != null) {
            script.append(".collation(").append(collation.asDocument().toJson()).append(")");
        }
        if (skip > 0) {
            script.append(".skip(").append(skip).append(")");
        }
        if (limit > 0) {
            script.append(".limit(").append(limit).append(")");
        }
        if (allowDiskUse) {
            script.append(".allowDiskUse()");
        }
        return script.toString();
    }
}
