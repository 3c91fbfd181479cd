package t3.sqlnosql.tosql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HexFormat;

import org.bson.Document;
import org.bson.types.Decimal128;

import t3.sqlnosql.SqlFormat;

/**
 * A value for a column of the given type, converted from what the MongoDB driver read.
 */
public class TypedValue {
    private final SqlType type;
    private final Object value;

    public TypedValue(SqlType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as a JDBC parameter of the column type; null stays null. */
    public Object toJdbc() {
        if (value == null) return null;
        switch (type) {
            case INT32: return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case INT64: return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case DOUBLE: return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
            case DECIMAL: return value instanceof Decimal128 ? ((Decimal128) value).bigDecimalValue() : new BigDecimal(value.toString());
            case BOOLEAN: return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case DATETIME: return value instanceof Date ? new Timestamp(((Date) value).getTime()) : Timestamp.valueOf(value.toString());
            default: return value instanceof Document ? ((Document) value).toJson() : value.toString();
        }
    }

    /** The value written as an SQL literal of the dialect. */
    public String toLiteral(SqlFormat format) {
        Object v = toJdbc();
        if (v == null) return "NULL";
        if (v instanceof Boolean) return format.isPostgres() || format.isMySQL() ? v.toString().toUpperCase() : ((Boolean) v ? "1" : "0");
        if (v instanceof Number) return v.toString();
        if (v instanceof byte[]) {
            String hex = HexFormat.of().formatHex((byte[]) v);
            return format.isPostgres() ? "'\\x" + hex + "'" : format.isOracle() ? "HEXTORAW('" + hex + "')" : format.isMySQL() ? "X'" + hex + "'" : "0x" + hex;
        }
        String text = v instanceof Timestamp ? v.toString() : (String) v;
        // MySQL also reads a backslash in a string literal as an escape.
        String literal = "'" + (format.isMySQL() ? text.replace("\\", "\\\\") : text).replace("'", "''") + "'";
        return v instanceof Timestamp && (format.isOracle() || format.isPostgres() || format.isDB2()) ? "TIMESTAMP " + literal : literal;
    }
}
