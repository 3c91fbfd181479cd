package t3.sqlnosql.c;

/**
 * One value of a result row with the column it was read from.
 */
public class ColumnValue {

    private final Column column;
    private final Object value;

    public ColumnValue(Column column, Object value) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

}
