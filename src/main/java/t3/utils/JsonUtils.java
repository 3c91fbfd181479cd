package t3.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;

/**
 * JSON and XML helpers: XStream set up for the program's own types, plain JSON through Gson, and
 * parsing of query options (collation, index hint) from their stored form.
 */
public final class JsonUtils {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonUtils() {
    }

    /** A new XStream that may read the program's own classes besides the standard types. */
    public static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.allowTypesByWildcard(new String[] {"t3.**", "app.**", "jdbc.**", "org.bson.**"});
        // XStream's own Properties converter reads a private field of java.util, which Java 17 does
        // not open: Properties are written as the map they are.
        xstream.registerConverter(new MapConverter(xstream.getMapper(), Properties.class), XStream.PRIORITY_VERY_HIGH);
        // Nor its immutable lists and maps (List.of, Map.of): they are written as such and read back
        // as plain lists and maps.
        xstream.allowTypesByRegExp(new String[] {"java\\.util\\.ImmutableCollections\\$.*"});
        xstream.registerConverter(new MapConverter(xstream.getMapper(), LinkedHashMap.class) {
            @Override
            public boolean canConvert(Class type) {
                return type != null && type.getName().startsWith("java.util.ImmutableCollections$Map");
            }
        }, XStream.PRIORITY_VERY_HIGH);
        xstream.registerConverter(new CollectionConverter(xstream.getMapper(), ArrayList.class) {
            @Override
            public boolean canConvert(Class type) {
                return type != null && type.getName().startsWith("java.util.ImmutableCollections$List");
            }
        }, XStream.PRIORITY_VERY_HIGH);
        return xstream;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Maps, lists, strings, numbers (as doubles) and booleans read from JSON text. */
    public static Object fromJson(String json) {
        return GSON.fromJson(json, Object.class);
    }

    public static String toJsonString(Document document) {
        return document.toJson(DocumentConverter.RELAXED);
    }

    /**
     * An index hint from its stored form: a BSON value, a map, JSON text of a document, or an
     * index name.
     */
    public static BsonValue parseHint(Object hint) {
        if (hint instanceof BsonValue) {
            return (BsonValue) hint;
        }
        if (hint instanceof Map) {
            return new Document((Map<String, Object>) hint).toBsonDocument();
        }
        if (hint instanceof String) {
            String text = ((String) hint).trim();
            return text.startsWith("{") ? BsonDocument.parse(text) : new BsonString(text);
        }
        throw new IllegalArgumentException("Unsupported index hint: " + hint);
    }

    /** The collation described by a collation document (a Document or other map). */
    public static Collation parseCollation(Object collation) throws CollationParseException {
        try {
            Document doc = collation instanceof Document ? (Document) collation : new Document((Map<String, Object>) collation);
            Collation.Builder builder = Collation.builder().locale(doc.getString("locale"));
            if (doc.containsKey("caseLevel")) builder.caseLevel(doc.getBoolean("caseLevel"));
            if (doc.containsKey("caseFirst")) builder.collationCaseFirst(CollationCaseFirst.fromString(doc.getString("caseFirst")));
            if (doc.containsKey("strength")) builder.collationStrength(CollationStrength.fromInt(((Number) doc.get("strength")).intValue()));
            if (doc.containsKey("numericOrdering")) builder.numericOrdering(doc.getBoolean("numericOrdering"));
            if (doc.containsKey("alternate")) builder.collationAlternate(CollationAlternate.fromString(doc.getString("alternate")));
            if (doc.containsKey("maxVariable")) builder.collationMaxVariable(CollationMaxVariable.fromString(doc.getString("maxVariable")));
            if (doc.containsKey("normalization")) builder.normalization(doc.getBoolean("normalization"));
            if (doc.containsKey("backwards")) builder.backwards(doc.getBoolean("backwards"));
            return builder.build();
        } catch (RuntimeException e) {
            throw new CollationParseException("Invalid collation: " + collation, e);
        }
    }
}
