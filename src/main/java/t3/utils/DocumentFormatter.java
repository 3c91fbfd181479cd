/*
 * Writes a document as indented relaxed JSON for editors; DocumentConverter.normalize gives the
 * single-line form of the same document.
 */
package t3.utils;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Formats documents as indented JSON for editors.
 */
public final class DocumentFormatter {

    private static final JsonWriterSettings INDENTED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

    private DocumentFormatter() {
    }

    public static String toJson(Document document) {
        return document.toJson(INDENTED);
    }
}
