package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * An array field whose elements are fields; Document2.getFieldsOfType looks into it for
 * fields of a type.
 */
public class ObjectField extends DocumentNode
{
    public ObjectField(String name)
    {
        super(name);
        type = FieldType.ARRAY;
    }

    /**
     * The elements of the type, followed by those found in nested arrays.
     */
    public List fieldsOfType(FieldType type)
    {
        List fields = new ArrayList();
        for (Object child : getChildren())
        {
            Field2 field = (Field2) child;
            if (field.getType() == type)
            {
                fields.add(field);
            }
            if (field instanceof ObjectField)
            {
                fields.addAll(((ObjectField) field).fieldsOfType(type));
            }
        }
        return fields;
    }
}
