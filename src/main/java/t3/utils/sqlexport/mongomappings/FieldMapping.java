package t3.utils.sqlexport.mongomappings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.utils.document.Field2;
import t3.utils.sqlexport.model.MappingResult;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;

/**
 * Gives the values of one or more columns of a table's rows.
 */
public abstract class FieldMapping extends MappingNode
{
    private String fieldName;

    protected FieldMapping()
    {
    }

    protected FieldMapping(FieldMapping src)
    {
        super(src);
        fieldName = src.fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public boolean isBound()
    {
        return getParent() != null;
    }

    public void attachTo(TableMapping table)
    {
        setParent(table);
        table.getFields().add(this);
    }

    /** The values for the row of the document field. */
    protected abstract MappingResult nextValue(SqlRecordSession rs, Field2 mg_field);

    /** Adds the document fields the mapping reads. */
    protected abstract void collectSubFields(List fields);

    /** Adds the mapping's value columns to the bound table. */
    protected void bind(SqlTable table)
    {
    }

    /** Adds the columns that keep a running value, if the mapping needs one. */
    public void bindSequence(List messages)
    {
    }

    public SqlColumn getSequenceColumn()
    {
        return null;
    }

    public abstract FieldMapping copyMapping();

    @Override
    protected Map toMap()
    {
        Map result = new HashMap();
        result.put("fieldName", fieldName);
        return result;
    }

    public void loadFromMap(Map source)
    {
        fieldName = (String) source.get("fieldName");
    }

    static FieldMapping fromMap(TableMapping parent, Map source)
    {
        return AutoIncrementMapping.TYPE_AUTOMATIC.equals(source.get("type"))
                ? AutoIncrementMapping.fromMap(parent, source) : ValueMapping.fromMap(parent, source);
    }
}
