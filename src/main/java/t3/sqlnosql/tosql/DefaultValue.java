package t3.sqlnosql.tosql;

/**
 * The default of a column: zero for numbers, the empty text, or the current time.
 */
public class DefaultValue {
    private final SqlType type;

    public DefaultValue(SqlType type) {
        this.type = type;
    }

    public String toSql() {
        switch (type) {
            case STRING: return "''";
            case DATETIME: return "CURRENT_TIMESTAMP";
            default: return "0";
        }
    }
}
