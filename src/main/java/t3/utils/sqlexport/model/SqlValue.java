/*
 * Pairs a typed value with the column it fills, making one entry of the row list that
 * SqlRecordSession.addRow hands to the writer; instances come only from the of factories.
 */
package t3.utils.sqlexport.model;

import t3.sqlnosql.tosql.TypedValue;

/**
 * A value for a column of a row.
 */
public class SqlValue {
    private final TypedValue typedValue;
    private final SqlColumn column;

    private SqlValue(TypedValue typedValue, SqlColumn column) {
        this.typedValue = typedValue;
        this.column = column;
    }

    /**
     * The int overload types the value with the column's own SQL type.
     */
    public static SqlValue of(int value, SqlColumn column) {
        return new SqlValue(new TypedValue(column.getSqlType(), value), column);
    }

    public static SqlValue of(TypedValue value, SqlColumn column) {
        return new SqlValue(value, column);
    }

    public TypedValue getTypedValue() {
        return typedValue;
    }

    public SqlColumn getColumn() {
        return column;
    }
}
