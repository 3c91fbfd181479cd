package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.List;

import t3.sqlnosql.tosql.DefaultValue;
import t3.sqlnosql.tosql.SqlType;

/**
 * A target table of a migration to SQL.
 */
public class SqlTable {
    private final String name;
    private final List<SqlColumn> columns = new ArrayList<>();

    public SqlTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SqlColumn> getColumns() {
        return columns;
    }

    /** A column of this table; it belongs to the table once added. */
    public SqlColumn createColumn(String columnName, SqlType type, DefaultValue defaultValue) {
        return new SqlColumn(this, columnName, type, defaultValue);
    }

    public void addColumn(SqlColumn column) {
        columns.add(column);
    }
}
