/*
 * Holds one column of a target table: its owning table, name, SQL type and optional default, all
 * fixed at construction. The constructor is package-private, so only code in the model package
 * creates columns.
 */
package t3.utils.sqlexport.model;

import t3.sqlnosql.tosql.DefaultValue;
import t3.sqlnosql.tosql.SqlType;

/**
 * A column of a target table.
 */
public class SqlColumn {
    private final SqlTable table;
    private final String name;
    private final SqlType sqlType;
    private final DefaultValue defaultValue;

    SqlColumn(SqlTable table, String name, SqlType sqlType, DefaultValue defaultValue) {
        this.table = table;
        this.name = name;
        this.sqlType = sqlType;
        this.defaultValue = defaultValue;
    }

    public SqlTable getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    /** The column default, or null for none. */
    public DefaultValue getDefaultValue() {
        return defaultValue;
    }
}
