/*
 * Writes documents as CSV rows through the file-export hooks write and end. With chosen columns,
 * the header and each row are written as documents arrive. Without them, every document is
 * buffered and written in end, once the union of their top-level field names, in first-seen order,
 * is known. Values are looked up by dotted path and rendered as JSON, ISO instants or text. A
 * value is quoted when it contains the delimiter, a quote or a newline.
 */
package t3.utils.export.options;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.file.FileExportUnit;
import t3.utils.export.source.ExportSource;

/**
 * A CSV export: the delimiter, an optional header row and the columns (field paths); without
 * chosen columns the fields of all documents are used, in the order they first appear.
 */
public class CsvOptions extends FileExportUnit {

    private String delimiter = ",";
    private boolean header = true;
    private List<String> columns;
    /**
     * Columns used by the run in progress, fixed at the first document; null while the columns are
     * still to be found from the data.
     */
    private List<String> writing;
    /**
     * Documents held back until end when no columns were chosen.
     */
    private List<Document> pending;

    public CsvOptions(ExportSource source) {
        super(source);
    }

    @Override
    public ExportFormat getFormat() {
        return ExportFormat.CSV;
    }

    @Override
    public String getExtension() {
        return "csv";
    }

    @Override
    protected void write(Writer out, Document document, long index) throws IOException {
        if (index == 0) {
            // Set only at index 0, so each run starts fresh; an empty columns list counts as none
            // chosen.
            writing = columns == null || columns.isEmpty() ? null : columns;
            pending = new ArrayList<>();
            if (writing != null && header) {
                writeRow(out, new ArrayList<>(writing));
            }
        }
        if (writing == null) {
            pending.add(document); // written at the end, with the fields of all documents
        } else {
            writeRow(out, rowOf(document));
        }
    }

    @Override
    protected void end(Writer out) throws IOException {
        // pending is null when no document arrived, so an empty export writes nothing, not even a
        // header.
        if (writing == null && pending != null) {
            Set<String> fields = new LinkedHashSet<>();
            // For documents {a, b} and {b, c} the columns become a, b, c. Only top-level keys are
            // collected, so a nested document fills one cell as JSON.
            pending.forEach(d -> fields.addAll(d.keySet()));
            writing = new ArrayList<>(fields);
            if (header) {
                writeRow(out, new ArrayList<>(writing));
            }
            for (Document document : pending) {
                writeRow(out, rowOf(document));
            }
        }
        // Dropping the buffer releases the documents once the run ends.
        pending = null;
    }

    private List<Object> rowOf(Document document) {
        List<Object> row = new ArrayList<>();
        for (String column : writing) {
            row.add(valueAt(document, column));
        }
        return row;
    }

    /** The value at a dotted path, or null. */
    public static Object valueAt(Document document, String path) {
        Object value = document;
        // split takes a regex, hence the escaped dot. For path "a.b" on {a: {b: 1}} the loop gives
        // 1; a missing key, or a step that is not a Document, gives null.
        for (String part : path.split("\\.")) {
            value = value instanceof Document ? ((Document) value).get(part) : null;
        }
        return value;
    }

    private void writeRow(Writer out, List<Object> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            out.write((i > 0 ? delimiter : "") + quote(values.get(i)));
        }
        out.write("\n");
    }

    private String quote(Object value) {
        // A list is wrapped in a one-field document to get its JSON form, and the regex then
        // strips the wrapper: {"v": [1, 2]} becomes [1, 2].
        String text = value == null ? "" : value instanceof Document ? ((Document) value).toJson()
                : value instanceof Date ? ((Date) value).toInstant().toString() : value instanceof List
                        ? new Document("v", value).toJson().replaceAll("^\\{\"v\": |}$", "") : value.toString();
        boolean quoted = text.contains(delimiter) || text.contains("\"") || text.contains("\n");
        // Quotes inside a quoted field are doubled: a"b becomes "a""b".
        return quoted ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    @Override
    protected void writeOptions(Map options) {
        options.put("delimiter", delimiter);
        options.put("header", header);
        options.put("columns", columns);
    }

    @Override
    protected void readOptions(Map options) {
        delimiter = (String) options.getOrDefault("delimiter", delimiter);
        // Only an explicit false turns the header off; a missing value leaves it on.
        header = !Boolean.FALSE.equals(options.get("header"));
        columns = (List<String>) options.get("columns");
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
