package t3.utils;

import java.util.ArrayList;
import java.util.List;

import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;
import t3.utils.sqlexport.model.SqlTableDef;

/**
 * Builds the source table of a data-masking mapping for a collection from a list of field paths.
 */
public final class SqlSourceBuilder {

    private SqlSourceBuilder() {
    }

    /**
     * One field column per path (taken as text). includeId puts "_id" first when missing, distinct
     * drops repeated paths and sorted orders the paths by name.
     */
    public static SqlIdentifier build(String collection, List<?> fields, boolean includeId, boolean distinct, boolean sorted) {
        List<String> paths = new ArrayList<>();
        for (Object field : fields) {
            String path = String.valueOf(field);
            if (!distinct || !paths.contains(path)) {
                paths.add(path);
            }
        }
        if (sorted) {
            paths.sort(null);
        }
        if (includeId && !paths.contains("_id")) {
            paths.add(0, "_id");
        }
        SqlTableDef table = new SqlTableDef();
        for (String path : paths) {
            table.addColumn(new SqlIdentifier(null, path, SqlIdentifierKind.FIELD));
        }
        return new SqlIdentifier(null, collection, table);
    }
}
