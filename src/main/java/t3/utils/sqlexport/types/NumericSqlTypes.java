package t3.utils.sqlexport.types;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The kinds of numbers values.
 */
public final class NumericSqlTypes {

    private NumericSqlTypes() {
    }

    /** The kind offered first for numbers. */
    public static SqlIdentifierKind getDefaultType() {
        return SqlIdentifierKind.INT32;
    }
}
