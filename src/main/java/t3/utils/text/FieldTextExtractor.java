package t3.utils.text;

import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.DocumentConverter;
import t3.utils.document.DocumentNode;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.export.JsonFormat;

/**
 * Turns a field into text: documents as JSON in the chosen format, arrays as their elements'
 * text in brackets, other fields as their value.
 */
public class FieldTextExtractor {

    /** The extracted text. */
    public static final class Result {
        public final String text;

        Result(String text) {
            this.text = text;
        }
    }

    private JsonFormat format;

    /** Shell format gives shell helpers (ObjectId(...)), multi-line format indents; others relaxed JSON. */
    public FieldTextExtractor withFormat(JsonFormat format) {
        this.format = format;
        return this;
    }

    /** A field, or a document given as a map. */
    public Result extract(Object value) {
        return new Result(value instanceof Field2 ? extractText((Field2) value)
                : new Document((Map<String, Object>) value).toJson(settings()));
    }

    public String extractText(Field2 field) {
        if (field.getType() == FieldType.ARRAY) {
            return (String) field.getChildren().stream().map(child -> extractText((Field2) child))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (field instanceof DocumentNode) {
            return DocumentConverter.convert((DocumentNode) field).toJson(settings());
        }
        return String.valueOf(field.getValue());
    }

    private JsonWriterSettings settings() {
        return JsonWriterSettings.builder()
                .outputMode(format == JsonFormat.JSON_MONGO_SHELL ? JsonMode.SHELL : JsonMode.RELAXED)
                .indent(format == JsonFormat.JSON_SIMPLE_MULTILINE).build();
    }
}
