package t3.utils.data.parsing.json;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.Clipboard;

/**
 * Checks JSON text by parsing it, and can put it back on the clipboard in shell form.
 */
public class ClipboardWriter {

    /** Throws when the text is not a JSON document; with copy, the clipboard gets the parsed form. */
    public Document write(String json, boolean copy) {
        Document document = Document.parse(json);
        if (copy) {
            Clipboard.copyText(document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build()));
        }
        return document;
    }
}
