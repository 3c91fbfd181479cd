/*
 * Generates increasing integer values for an exported SQL column. When the parent table uses a
 * sequence table, bindSequence adds an INT32 column named after the field. Each nextValue call
 * then reads the last value stored in the record session, adds one, or starts at initialValue, and
 * writes the result back. Without a sequence table, nextValue yields an empty result. bindSequence
 * must run before nextValue because it alone sets sequenceColumn; toMap and fromMap round-trip
 * initialValue under the AUTOMATIC type tag.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import t3.sqlnosql.tosql.SqlType;

public class AutoIncrementMapping extends FieldMapping
{
    public static final String TYPE_AUTOMATIC = "AUTOMATIC";

    /**
     * The first value handed out when the session holds no earlier value; fromMap defaults it to
     * 0.
     */
    private int initialValue;
    /**
     * Set only by bindSequence; the copy constructor does not carry it over, so a copy needs
     * binding again before nextValue.
     */
    private t3.utils.sqlexport.model.SqlColumn sequenceColumn;

    /**
     * Copy constructor.
     */
    public AutoIncrementMapping(AutoIncrementMapping src)
    {
        super(src);
        initialValue = src.initialValue;
    }

    public AutoIncrementMapping(int initialValue)
    {
        this.initialValue = initialValue;
    }

    @Override
    protected t3.utils.sqlexport.model.MappingResult nextValue(SqlRecordSession rs, t3.utils.document.Field2 mg_field)
    {
        // Default for no sequence table.
        t3.utils.sqlexport.model.MappingResult result = t3.utils.sqlexport.model.MappingResult.empty();
        t3.utils.sqlexport.model.SqlValue next_value = null;

        if (((TableMapping)getParent()).usesSequenceTable()) {
            t3.utils.sqlexport.model.SqlTable key_predicate = sequenceColumn.getTable();

            // Reads the last value stored in the session for this column, keyed by the column's
            // table.
            t3.utils.sqlexport.model.SqlValue last_auto_increment = rs.findValue(key_predicate, sequenceColumn);

            // With no stored value and an initialValue of 1, the first record gets 1. When 41 is
            // stored, the next value is 42 in the column's own SQL type.
            if (last_auto_increment == null) {
                next_value = t3.utils.sqlexport.model.SqlValue.of(initialValue, sequenceColumn);
            } else {
                // Add 1 to existing value.
                int last_value = ((Number)last_auto_increment.getTypedValue().getValue()).intValue();

                next_value = t3.utils.sqlexport.model.SqlValue.of(
                        new t3.sqlnosql.tosql.TypedValue(sequenceColumn.getSqlType(), last_value + 1),
                        sequenceColumn);
            }

            // Writes the new value back under the same table, so the next call continues from it.
            rs.putValue(key_predicate, next_value, true);

            result = t3.utils.sqlexport.model.MappingResult.of(next_value);
        }

        return result;
    }

    @Override
    protected void collectSubFields(List fields)
    {

    }

    /**
     * Create a sequence column to store the last used auto-increment value,
     * if necessary.
     */
    @Override
    public void bindSequence(List messages)
    {
        // Adds nothing when the mapping is unbound or the parent table has no sequence table.
        if (isBound()) {
            TableMapping table = (TableMapping)getParent();
            t3.utils.sqlexport.model.SqlTable table_mapping = table.getSqlTable();

            if (table.usesSequenceTable()) {
                SqlType sequence_type = SqlType.INT32;

                sequenceColumn = table_mapping.createColumn(
                        getFieldName(),
                        sequence_type,
                        new t3.sqlnosql.tosql.DefaultValue(sequence_type));

                table_mapping.addColumn(sequenceColumn);
            }
        }
    }

    /**
     * Creates copy of this field mapping.
     */
    public AutoIncrementMapping copy()
    {
        return new AutoIncrementMapping(this);
    }

    @Override
    public t3.utils.sqlexport.model.SqlColumn getSequenceColumn()
    {
        return sequenceColumn;
    }

    public int getInitialValue()
    {
        return initialValue;
    }

    public void setInitialValue(int initialValue)
    {
        this.initialValue = initialValue;
    }

    @Override
    protected Map toMap()
    {
        Map result = super.toMap();

        // The AUTOMATIC tag marks this kind of mapping in the map, and initialValue is stored
        // beside it for fromMap to read back.
        result.put("type", TYPE_AUTOMATIC);
        result.put("initialValue", initialValue);

        return result;
    }

    public static AutoIncrementMapping fromMap(TableMapping parent, Map source)
    {
        // A missing key defaults initialValue to 0. A present value must be an Integer, or the
        // cast throws ClassCastException.
        AutoIncrementMapping result = source.containsKey("initialValue") ?
                new AutoIncrementMapping(((Integer)source.get("initialValue")).intValue()) :
                new AutoIncrementMapping(0);

        // Base fields are loaded from the map before the mapping is attached to its parent table.
        result.loadFromMap(source);
        result.attachTo(parent);

        return result;
    }

    @Override
    public FieldMapping copyMapping()
    {
        // Both copy hooks return the copy constructor's result, so a copy keeps initialValue but
        // not the bound sequence column.
        return copy();
    }

    @Override
    public MappingNode copyNode()
    {
        return copy();
    }
}
