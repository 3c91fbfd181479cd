package t3.utils.query.parser.json;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonParseException;

import t3.utils.DocumentConverter;
import t3.utils.document.Document2;
import t3.utils.jsoneditor.QueryParseException;

/**
 * Parses a JSON document in mongo shell syntax (ObjectId(...), ISODate(...) and the like).
 */
public class JsonDocumentParser {

    /**
     * @param allowEmpty whether blank text stands for the empty document
     */
    public Document2 parse(String text, boolean allowEmpty) throws QueryParseException {
        if (allowEmpty && StringUtils.isBlank(text)) {
            return DocumentConverter.fromBson(new Document());
        }
        try {
            return DocumentConverter.fromBson(Document.parse(text));
        } catch (JsonParseException | IllegalArgumentException e) {
            throw new QueryParseException(e.getMessage(), -1);
        }
    }
}
