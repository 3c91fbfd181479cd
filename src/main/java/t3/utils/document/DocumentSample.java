/*
 * Gathers the paths of all keys in a list of sample documents, going into nested documents and
 * joining names with dots.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bson.Document;

/**
 * Sample documents of a collection and the field paths found in them (nested fields as "a.b").
 */
public class DocumentSample {

    private final List<Document> documents;

    public DocumentSample(List<Document> documents) {
        this.documents = documents;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * The TreeSet sorts and removes duplicates, so {a:{b:1}} and {a:2, c:3} give [a, a.b, c].
     */
    public List<String> getFieldNames() {
        TreeSet<String> names = new TreeSet<>();
        documents.forEach(document -> collect("", document, names));
        return new ArrayList<>(names);
    }

    private static void collect(String prefix, Map<String, Object> document, TreeSet<String> names) {
        document.forEach((key, value) -> {
            names.add(prefix + key);
            // Lists are not entered, so keys inside arrays of documents are not collected.
            if (value instanceof Map) {
                collect(prefix + key + ".", (Map<String, Object>) value, names);
            }
        });
    }
}
