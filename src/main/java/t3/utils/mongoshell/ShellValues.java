package t3.utils.mongoshell;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.json.JsonParseException;

import t3.utils.jsoneditor.QueryParseException;

/**
 * Values written in the mongo shell's syntax: JSON with unquoted names, single quotes, trailing
 * commas and the shell's constructors (ObjectId, ISODate, NumberLong, /regex/ ...).
 */
public final class ShellValues {

    private static final Pattern FOUND = Pattern.compile("found '(.+)'");

    private ShellValues() {
    }

    /** The document a translated value stands for. */
    public static Document toDocument(Object value) {
        return value instanceof Document ? (Document) value : parseQuietly(String.valueOf(value));
    }

    private static Document parseQuietly(String text) {
        try {
            return parse(text, QueryParseException.Part.QUERY);
        } catch (QueryParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Parses a document; blank text is the empty document. */
    public static Document parse(String text, QueryParseException.Part part) throws QueryParseException {
        if (text == null || text.isBlank()) {
            return new Document();
        }
        try {
            return Document.parse(text);
        } catch (JsonParseException | IllegalArgumentException e) {
            // The reader names the token it stopped at; its first occurrence is taken as the place.
            String message = String.valueOf(e.getMessage());
            Matcher found = FOUND.matcher(message);
            int position = found.find() ? text.indexOf(found.group(1)) : message.startsWith("End of file") ? text.length() : -1;
            throw new QueryParseException(message, position, part, text);
        }
    }

    /** Parses a comma separated argument list, e.g. "{a: 1}, {b: 0}". */
    public static List<Object> parseList(String arguments) throws QueryParseException {
        if (arguments == null || arguments.isBlank()) {
            return List.of();
        }
        return parse("{\"v\": [" + arguments + "\n]}", QueryParseException.Part.QUERY).getList("v", Object.class);
    }
}
