package t3.utils.docsview;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.utils.DocumentConverter;
import t3.utils.document.FieldType;

/**
 * Text form of field values, values typed in as text, and values found by a field path in a BSON
 * document.
 */
public final class FieldValues {

    private FieldValues() {
    }

    /** The value as shown in the views: ObjectId("..."), ISODate("..."), JSON for documents. */
    public static String toText(final Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof ObjectId) {
            return "ObjectId(\"" + value + "\")";
        }
        if (value instanceof Date) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "ISODate(\"" + format.format((Date) value) + "\")";
        }
        if (value instanceof Map || value instanceof List) {
            return DocumentConverter.toJson(new Document("v", value)).replaceFirst("^\\{\\s*\"v\"\\s*:\\s*", "").replaceFirst("\\s*}$", "");
        }
        return value.toString();
    }

    /** The text as an editor shows it: strings without quotes, others as in toText. */
    public static String toEditText(final Object value) {
        return value instanceof String ? (String) value : toText(value);
    }

    /** The value of the given type typed in as text; throws IllegalArgumentException when it doesn't parse. */
    public static Object parse(final String text, final FieldType type) {
        final String t = text.trim();
        try {
            switch (type) {
                case STRING: return text;
                case NULL: return null;
                case BOOLEAN: return Boolean.parseBoolean(t);
                case NUMBER_INT: return Integer.parseInt(t);
                case NUMBER_LONG: return Long.parseLong(t);
                case NUMBER: return Double.parseDouble(t);
                case NUMBER_DECIMAL: return Decimal128.parse(t);
                case OBJECT_ID: return new ObjectId(unwrap(t, "ObjectId"));
                case DATE: return Date.from(Instant.parse(unwrap(t, "ISODate")));
                default: return Document.parse("{\"v\": " + t + "}").get("v");
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("'" + text + "' is not a valid " + type.getDescription() + " value", e);
        }
    }

    private static String unwrap(final String text, final String function) {
        final String t = text.startsWith(function + "(") && text.endsWith(")") ? text.substring(function.length() + 1, text.length() - 1) : text;
        return t.replace("\"", "").trim();
    }

    /** The value at the path of names (array elements by index), or null when there is none. */
    public static Object get(final Object root, final List<String> path) {
        Object current = root;
        for (final String name : path) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(name);
            } else if (current instanceof List && name.matches("\\d+") && Integer.parseInt(name) < ((List<?>) current).size()) {
                current = ((List<?>) current).get(Integer.parseInt(name));
            } else {
                return null;
            }
        }
        return current;
    }
}
