package t3.utils;

import t3.utils.document.Field2;

/**
 * Reads a value from a field, for example its raw value or its text.
 */
public interface FieldAccessor {

    Object getValue(Field2 field);
}
