package t3.utils.export.f.sqlimport;

import java.util.Locale;

import t3.utils.document.FieldType;

/**
 * A row of the SQL import's field table: a column, its SQL type, the field it becomes and the
 * field's type. Rows shown before the table schema is read cannot be changed.
 */
class FieldRow {

    final String column;
    final String sqlType;
    String fieldName;
    FieldType mongoType;
    boolean included = true;

    FieldRow(String column, String sqlType, String fieldName, FieldType mongoType) {
        this.column = column;
        this.sqlType = sqlType;
        this.fieldName = fieldName;
        this.mongoType = mongoType;
    }

    boolean isEditable() {
        return false;
    }

    boolean isSelectable() {
        return included;
    }

    static FieldType typeFor(String sqlType) {
        String type = sqlType.toLowerCase(Locale.ROOT);
        return type.contains("bigint") ? FieldType.NUMBER_LONG
                : type.contains("int") ? FieldType.NUMBER_INT
                        : type.contains("dec") || type.contains("numeric") || type.contains("money") ? FieldType.NUMBER_DECIMAL
                                : type.contains("float") || type.contains("double") || type.contains("real") ? FieldType.NUMBER
                                        : type.contains("bool") || type.equals("bit") ? FieldType.BOOLEAN
                                                : type.contains("date") || type.contains("time") ? FieldType.DATE
                                                        : FieldType.STRING;
    }
}
