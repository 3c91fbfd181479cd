package t3.utils.json.shell.parse;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import t3.utils.DocumentConverter;
import t3.utils.document.DocumentNode;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;

/**
 * Parses documents in the mongo shell's syntax. Leniently, bare words that are no JSON value
 * (script variables, e.g. in a stage of a pipeline) are read as strings and reported.
 */
public class JsonParser {

    private static final Pattern BARE_WORD = Pattern.compile("found '([A-Za-z_$][\\w$.]*)'");

    /**
     * The bare words read as strings, and the document. Without lenient, a bare word is an error.
     */
    public Pair<Set<String>, DocumentNode> parse(String text, boolean strict, boolean lenient) throws QueryParseException {
        Set<String> words = new LinkedHashSet<>();
        String current = text;
        while (true) {
            try {
                Document document = ShellValues.parse(current, QueryParseException.Part.QUERY);
                return new Pair<>(words, DocumentConverter.fromBson(document));
            } catch (QueryParseException e) {
                Matcher word = BARE_WORD.matcher(e.getMessage());
                Matcher value = word.find() ? Pattern.compile("([:\\[,]\\s*)" + Pattern.quote(word.group(1)) + "(?![\\w$])").matcher(current) : null;
                if (!lenient || value == null || !value.find() || !words.add(word.group(1))) {
                    throw e;
                }
                current = current.substring(0, value.end(1)) + "\"" + word.group(1) + "\"" + current.substring(value.end());
            }
        }
    }

    /** Throws when the text is no valid document. */
    public void validate(String text, boolean strict) throws QueryParseException {
        parse(text, strict, false);
    }
}
