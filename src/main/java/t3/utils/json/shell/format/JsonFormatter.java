package t3.utils.json.shell.format;

import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.FormatStyle;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;
import t3.utils.settings.Options;

/**
 * Writes values as JSON, in relaxed extended JSON, indented or on one line.
 */
public class JsonFormatter {

    private final JsonWriterSettings settings;

    JsonFormatter(boolean indent, String indentText) {
        settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(indent).indentCharacters(indentText).build();
    }

    /** A document, list or single value as JSON text. */
    public String format(Object value) {
        if (value instanceof Document document) {
            return document.toJson(settings);
        }
        String wrapped = new Document("v", value instanceof List<?> list ? list : value).toJson(settings);
        return wrapped.substring(wrapped.indexOf(':') + 1, wrapped.lastIndexOf('}')).trim();
    }

    /** Appends the value as JSON; field values are written without type wrappers either way. */
    public void write(Object value, StringBuilder out, FormatStyle style) {
        out.append(format(value));
    }

    /** The JSON document re-indented by the options' tab width; text that doesn't parse stays as it is. */
    public static String format(String json, Options options) {
        try {
            return new JsonFormatter(true, " ".repeat(Math.max(1, options.getTabWidth())))
                    .format(ShellValues.parse(json, QueryParseException.Part.QUERY));
        } catch (QueryParseException e) {
            return json;
        }
    }
}
