/*
 * Maps one document field, addressed by a dotted path, to one column of a fixed SQL type. bind
 * creates the column on the table being bound and keeps it, and nextValue pairs each row's field
 * value with that column, so bind must come first. Copies and the map form keep the field name,
 * column name and type but not the bound column.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.TypedValue;
import t3.utils.document.Field2;
import t3.utils.sqlexport.model.MappingResult;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.model.SqlValue;

/**
 * Writes the value of a document field (a dotted path) to a column of the given type.
 */
public class ValueMapping extends FieldMapping
{
    private String columnName;
    private SqlType sqlType;
    /**
     * Null until bind runs; a copy made by the copy constructor starts unbound.
     */
    private SqlColumn column;

    public ValueMapping(String fieldName, String columnName, SqlType sqlType)
    {
        setFieldName(fieldName);
        this.columnName = columnName;
        this.sqlType = sqlType;
    }

    private ValueMapping(ValueMapping src)
    {
        super(src);
        columnName = src.columnName;
        sqlType = src.sqlType;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public SqlType getSqlType()
    {
        return sqlType;
    }

    @Override
    protected void bind(SqlTable table)
    {
        column = table.createColumn(columnName, sqlType, null);
        table.addColumn(column);
    }

    @Override
    protected MappingResult nextValue(SqlRecordSession rs, Field2 mg_field)
    {
        // The raw value is tagged with the configured type with no conversion here. A missing
        // field still yields an entry, with a null value.
        return MappingResult.of(SqlValue.of(new TypedValue(sqlType, mg_field.getValue()), column));
    }

    @Override
    protected void collectSubFields(List fields)
    {
        fields.add(getFieldName());
    }

    @Override
    public FieldMapping copyMapping()
    {
        return new ValueMapping(this);
    }

    @Override
    public MappingNode copyNode()
    {
        // Delegates to copyMapping, so both copy paths give the same kind of copy.
        return copyMapping();
    }

    @Override
    protected Map toMap()
    {
        Map result = super.toMap();
        result.put("column", columnName);
        result.put("sqlType", sqlType.name());
        return result;
    }

    static ValueMapping fromMap(TableMapping parent, Map source)
    {
        // The new mapping adds itself to the parent's fields. The source needs the fieldName key
        // written by FieldMapping.toMap, plus the column and sqlType keys.
        ValueMapping result = new ValueMapping((String) source.get("fieldName"), (String) source.get("column"),
                SqlType.valueOf((String) source.get("sqlType")));
        result.attachTo(parent);
        return result;
    }
}
