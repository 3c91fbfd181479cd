/*
 * Classifies a value read from a MongoDB document into the kind of a node of a sampled schema. The
 * of method tests the value's Java type in a fixed order and falls back to STRING for any type it
 * does not recognise.
 */
package t3.utils.sqlexport.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.BsonDbPointer;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

/**
 * The kind of a node of a sampled collection schema: a field of yet unknown type, or the BSON type
 * of its values.
 */
public enum SqlIdentifierKind {
    FIELD, OBJECT, ARRAY, OBJECT_ID, BOOLEAN, DATE, NULL, DOUBLE, DECIMAL128, INT32, INT64, STRING, BINARY,
    REGULAR_EXPRESSION, JAVASCRIPT, JAVASCRIPT_WITH_SCOPE, SYMBOL, TIMESTAMP, MIN_KEY, MAX_KEY, UNDEFINED, DB_POINTER;

    /** The kind of a value read with the MongoDB driver. */
    public static SqlIdentifierKind of(Object value) {
        if (value == null) return NULL;
        if (value instanceof String) return STRING;
        if (value instanceof Integer) return INT32;
        if (value instanceof Long) return INT64;
        // Integer and Long are matched first, so only other Number types reach this line.
        // Decimal128 is itself a Number, so it has to be picked out here; any other number, such
        // as a Float or BigDecimal, becomes DOUBLE.
        if (value instanceof Number) return value instanceof Decimal128 ? DECIMAL128 : DOUBLE;
        if (value instanceof Boolean) return BOOLEAN;
        if (value instanceof Date) return DATE;
        if (value instanceof ObjectId) return OBJECT_ID;
        if (value instanceof Map) return OBJECT;
        if (value instanceof List) return ARRAY;
        if (value instanceof Binary || value instanceof byte[]) return BINARY;
        if (value instanceof BsonRegularExpression || value instanceof java.util.regex.Pattern) return REGULAR_EXPRESSION;
        // CodeWithScope is a subclass of Code, so it has to be tested before Code, or it would be
        // classified as JAVASCRIPT.
        if (value instanceof CodeWithScope) return JAVASCRIPT_WITH_SCOPE;
        if (value instanceof Code) return JAVASCRIPT;
        if (value instanceof Symbol) return SYMBOL;
        if (value instanceof BsonTimestamp) return TIMESTAMP;
        if (value instanceof MinKey) return MIN_KEY;
        if (value instanceof MaxKey) return MAX_KEY;
        if (value instanceof BsonUndefined) return UNDEFINED;
        // Any type not matched above, including unknown driver types, falls back to STRING.
        return value instanceof BsonDbPointer ? DB_POINTER : STRING;
    }
}
