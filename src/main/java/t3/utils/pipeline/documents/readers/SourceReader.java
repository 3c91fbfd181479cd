/*
 * Splits JSON text into top-level {...} objects by scanning characters, so brackets, commas and
 * line breaks between objects are skipped, and parses each with Document.parse. Each call to
 * iterator opens a new reader from the settings and reads one object ahead, so hasNext knows
 * whether another exists.
 */
package t3.utils.pipeline.documents.readers;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bson.Document;

import t3.utils.export.ExportSettings;

/**
 * Reads the JSON documents of a file or clipboard text: one per line, separated by commas, or in
 * an array. A limit above zero stops after that many documents.
 */
public class SourceReader implements Iterable<Document> {

    private final ExportSettings settings;
    private final int limit;

    public SourceReader(ExportSettings settings, int limit) {
        this.settings = settings;
        this.limit = limit;
    }

    @Override
    public Iterator<Document> iterator() {
        try {
            Reader reader = settings.openReader();
            return new Iterator<>() {
                private String next = readObject(reader);
                private int count;

                @Override
                public boolean hasNext() {
                    // A limit of zero or below means no limit; with limit 2, hasNext is false
                    // after the second next call.
                    return next != null && (limit <= 0 || count < limit);
                }

                @Override
                public Document next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    Document document = Document.parse(next);
                    count++;
                    // Reading ahead stops once the limit is reached, so no more text is read.
                    next = hasNext() ? readObject(reader) : null;
                    return document;
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of the next top-level {...} object, or null at the end (the reader is then closed). */
    private static String readObject(Reader reader) {
        try {
            StringBuilder text = new StringBuilder();
            int depth = 0;
            boolean quoted = false;
            boolean escaped = false;
            char quote = 0;
            for (int c = reader.read(); c != -1; c = reader.read()) {
                char ch = (char) c;
                // Outside an object every character but '{' is dropped, e.g. the '[' and ',' of an
                // array.
                if (depth == 0 && ch != '{') {
                    continue;
                }
                text.append(ch);
                if (quoted) {
                    // Inside a string a character closes it only if it equals the opening quote
                    // and is not escaped; a backslash escapes the next character unless it was
                    // itself escaped, so in "a\\" the second backslash does not escape the closing
                    // quote.
                    quoted = escaped || ch != quote;
                    escaped = !escaped && ch == '\\';
                } else if (ch == '"' || ch == '\'') {
                    quoted = true;
                    quote = ch;
                } else if (ch == '{') {
                    depth++;
                } else if (ch == '}' && --depth == 0) {
                    return text.toString();
                }
            }
            reader.close();
            // Input that ends inside an object, e.g. {"a": 1, is rejected; the exception leaves
            // next() or iterator().
            if (depth > 0) {
                throw new IllegalArgumentException("The JSON ends inside a document");
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
