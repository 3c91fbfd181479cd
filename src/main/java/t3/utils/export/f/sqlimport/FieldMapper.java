/*
 * An immutable mapping from one SQL column and its type to a document field name and FieldType. It
 * is serialized through toMap and fromMap under the keys column, sqlType, field and type.
 */
package t3.utils.export.f.sqlimport;

import java.util.HashMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * How a selected column becomes a field of the imported documents.
 */
public class FieldMapper {

    private final String column;
    private final String sqlType;
    private final String fieldName;
    private final FieldType mongoType;

    private FieldMapper(String column, String sqlType, String fieldName, FieldType mongoType) {
        this.column = column;
        this.sqlType = sqlType;
        this.fieldName = fieldName;
        this.mongoType = mongoType;
    }

    FieldMapper(SqlImportTab tab, FieldRow row) {
        this(row.column, row.sqlType, row.fieldName, row.mongoType);
        // Each mapper built from a table row is put into the tab's fieldCache under its column;
        // mappers made by fromMap are not.
        tab.fieldCache.put(column, this);
    }

    public String getColumn() {
        return column;
    }

    public String getSqlType() {
        return sqlType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldType getMongoType() {
        return mongoType;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("column", column);
        map.put("sqlType", sqlType);
        map.put("field", fieldName);
        // The type is kept by enum name, and fromMap's valueOf throws for a name FieldType lacks.
        map.put("type", mongoType.name());
        return map;
    }

    public static FieldMapper fromMap(Map<String, Object> map) {
        return new FieldMapper((String) map.get("column"), (String) map.get("sqlType"), (String) map.get("field"),
                FieldType.valueOf((String) map.get("type")));
    }
}
