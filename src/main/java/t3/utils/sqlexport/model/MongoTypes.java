/*
 * Translates a schema kind into the FieldType the document views use, through one switch. DOUBLE,
 * DECIMAL128, INT32 and INT64 map to four distinct number types, DB_POINTER to DBREF, and any kind
 * without a case falls to UNKNOWN; a null kind throws a NullPointerException at the switch.
 */
package t3.utils.sqlexport.model;

import t3.utils.document.FieldType;

/**
 * Schema kinds as the document views name the types.
 */
public final class MongoTypes {

    /**
     * Only static methods are offered, so no instance is made.
     */
    private MongoTypes() {
    }

    public static FieldType toFieldType(SqlIdentifierKind kind) {
        switch (kind) {
            case OBJECT: return FieldType.OBJECT;
            case ARRAY: return FieldType.ARRAY;
            case OBJECT_ID: return FieldType.OBJECT_ID;
            case BOOLEAN: return FieldType.BOOLEAN;
            case DATE: return FieldType.DATE;
            case NULL: return FieldType.NULL;
            case DOUBLE: return FieldType.NUMBER;
            case DECIMAL128: return FieldType.NUMBER_DECIMAL;
            case INT32: return FieldType.NUMBER_INT;
            case INT64: return FieldType.NUMBER_LONG;
            case STRING: return FieldType.STRING;
            case BINARY: return FieldType.BINARY;
            case REGULAR_EXPRESSION: return FieldType.REGEX;
            case JAVASCRIPT: return FieldType.CODE;
            case JAVASCRIPT_WITH_SCOPE: return FieldType.CODE_WITH_SCOPE;
            case SYMBOL: return FieldType.SYMBOL;
            case TIMESTAMP: return FieldType.TIMESTAMP;
            case MIN_KEY: return FieldType.MIN_KEY;
            case MAX_KEY: return FieldType.MAX_KEY;
            case DB_POINTER: return FieldType.DBREF;
            default: return FieldType.UNKNOWN;
        }
    }
}
