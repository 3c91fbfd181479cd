package t3.utils.mongoshell.translate.json;

import org.bson.Document;

import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;

/**
 * Translates query documents written in the mongo shell's syntax to documents.
 */
public class QueryTranslator {

    /** The document of the text; with allowEmpty a blank text is the empty document, else an error. */
    public Document translate(String text, boolean strict, boolean allowEmpty) throws QueryParseException {
        if (!allowEmpty && (text == null || text.isBlank())) {
            throw new QueryParseException("The query is empty.", 0);
        }
        return ShellValues.parse(text, QueryParseException.Part.QUERY);
    }

    /** Throws when the text is not a valid query document. */
    public void validate(String text, boolean allowEmpty) throws QueryParseException {
        translate(text, false, allowEmpty);
    }
}
