/*
 * Converts between BSON documents or maps, relaxed JSON text, and a tree of Field2 nodes. fromBson
 * walks a map recursively: maps become DOCUMENT nodes, lists become ARRAY nodes, and every other
 * value becomes a leaf typed by typeOf. convert walks the tree back, turning arrays into lists,
 * document nodes into Documents and leaves into their stored values. All JSON output here uses the
 * shared RELAXED settings.
 */
package t3.utils;

import com.mongodb.DBRef;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.pmw.tinylog.Logger;

import t3.utils.document.Document2;
import t3.utils.document.DocumentNode;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;

/**
 * Converts between BSON documents, their JSON text and the editable field model (Document2).
 */
public final class DocumentConverter {

    /**
     * Relaxed mode writes numbers as plain JSON numbers rather than canonical typed wrappers.
     */
    static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private DocumentConverter() {
    }

    /** JSON of a document, map or other BSON value; null gives null. */
    public static String toJson(Object value) {
        if (value == null) {
            return null;
        }
        // Document is itself a Map, so Documents take this branch too and are wrapped before
        // writing.
        if (value instanceof Map) {
            return new Document((Map<String, Object>) value).toJson(RELAXED);
        }
        // Any other value must be Bson; it is encoded with the driver's default codec registry,
        // and a non-Bson value fails the cast.
        return ((Bson) value).toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry()).toJson(RELAXED);
    }

    /** The document as one line of relaxed JSON, the form stored in history and bookmarks. */
    public static String normalize(Document document) {
        return document.toJson(RELAXED);
    }

    public static String collationToJson(Collation collation) {
        return collation == null ? null : collation.asDocument().toJson(RELAXED);
    }

    /** The collation in the JSON text, or null when the text is empty or not a valid collation. */
    public static Collation parseCollation(String json) {
        // Text of only spaces counts as empty and returns null without a warning.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return JsonUtils.parseCollation(Document.parse(json));
        } catch (Exception e) {
            Logger.warn(e, "Ignoring invalid collation " + json);
            return null;
        }
    }

    /** A copy of the document rebuilt through the field model, with nested maps as Documents. */
    public static Document convert(Document document) {
        // For example, {"tags": ["x", "y"]} becomes an ARRAY node with fields "0" and "1", then
        // comes back as a list ["x", "y"] inside a new Document.
        return convert(fromBson(document));
    }

    public static Document convert(DocumentNode node) {
        Document document = new Document();
        // Fields are appended in child order, which fill sets from the map's iteration order.
        for (Object child : node.getChildren()) {
            Field2 field = (Field2) child;
            document.append(field.getName(), toValue(field));
        }
        return document;
    }

    public static Document2 fromBson(Document document) {
        Document2 root = new Document2("", "_id");
        fill(root, document);
        return root;
    }

    private static Object toValue(Field2 field) {
        // Array nodes are DocumentNodes as well, so this check must come first, or arrays would
        // come back as Documents keyed "0", "1" and so on.
        if (field.getType() == FieldType.ARRAY) {
            List<Object> list = new ArrayList<>();
            for (Object child : field.getChildren()) {
                list.add(toValue((Field2) child));
            }
            return list;
        }
        return field instanceof DocumentNode ? convert((DocumentNode) field) : field.getValue();
    }

    private static void fill(DocumentNode node, Map<?, ?> values) {
        // Keys go through String.valueOf, so a null key becomes the name "null".
        values.forEach((name, value) -> node.addChild(toField(node, String.valueOf(name), value)));
    }

    private static Field2 toField(Field2 parent, String name, Object value) {
        // Only Map and List become nodes; sets and arrays stay leaves, where byte[] is typed
        // BINARY and the rest UNKNOWN.
        if (!(value instanceof Map) && !(value instanceof List)) {
            return new Field2(parent, name, typeOf(value), value);
        }
        DocumentNode node = new DocumentNode(name);
        node.setParent(parent);
        if (value instanceof Map) {
            node.setType(FieldType.DOCUMENT);
            fill(node, (Map<?, ?>) value);
        } else {
            node.setType(FieldType.ARRAY);
            // Array elements are named by position, counting from 0.
            int index = 0;
            for (Object item : (List<?>) value) {
                node.addChild(toField(node, String.valueOf(index++), item));
            }
        }
        return node;
    }

    private static FieldType typeOf(Object value) {
        if (value == null) return FieldType.NULL;
        if (value instanceof String) return FieldType.STRING;
        // Integer, Long and Decimal128 are tested before Number so they keep their own types,
        // while Double and other numbers get NUMBER.
        if (value instanceof Integer) return FieldType.NUMBER_INT;
        if (value instanceof Long) return FieldType.NUMBER_LONG;
        if (value instanceof Decimal128) return FieldType.NUMBER_DECIMAL;
        if (value instanceof Number) return FieldType.NUMBER;
        if (value instanceof Boolean) return FieldType.BOOLEAN;
        if (value instanceof Date) return FieldType.DATE;
        if (value instanceof ObjectId) return FieldType.OBJECT_ID;
        if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) return FieldType.BINARY;
        if (value instanceof BsonTimestamp) return FieldType.TIMESTAMP;
        if (value instanceof Pattern || value instanceof BsonRegularExpression) return FieldType.REGEX;
        // CodeWithScope extends Code, so it must be tested first or it would be typed CODE.
        if (value instanceof CodeWithScope) return FieldType.CODE_WITH_SCOPE;
        if (value instanceof Code) return FieldType.CODE;
        if (value instanceof Symbol) return FieldType.SYMBOL;
        if (value instanceof MinKey) return FieldType.MIN_KEY;
        if (value instanceof MaxKey) return FieldType.MAX_KEY;
        if (value instanceof DBRef) return FieldType.DBREF;
        return FieldType.UNKNOWN;
    }
}
