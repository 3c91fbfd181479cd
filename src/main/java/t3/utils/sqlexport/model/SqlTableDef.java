package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields of a sampled document shape, in the order first seen.
 */
public class SqlTableDef {
    private final List<SqlIdentifier> columns = new ArrayList<>();

    public void addColumn(SqlIdentifier column) {
        columns.add(column);
    }

    public List<SqlIdentifier> getColumns() {
        return columns;
    }

    /** Records the fields and values of a document. */
    public void observe(Map<String, ?> document) {
        document.forEach((key, value) -> columns.stream().filter(c -> c.getName().equals(key)).findFirst().orElseGet(() -> {
            SqlIdentifier column = new SqlIdentifier(null, key, SqlIdentifierKind.FIELD);
            addColumn(column);
            return column;
        }).observe(value));
    }
}
