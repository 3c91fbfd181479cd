package t3.utils.sqlexport.types;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The kinds of text values.
 */
public final class TextSqlTypes {

    private TextSqlTypes() {
    }

    /** The kind offered first for text. */
    public static SqlIdentifierKind getDefaultType() {
        return SqlIdentifierKind.STRING;
    }
}
