/*
 * Imports a delimited text file into a MongoDB collection, one document per non-blank line.
 * execute reads lines from the settings' reader, splits each with split, converts the values with
 * typed and passes each Document to the spec's insert mode, returning how many it passed. With a
 * header, the first non-blank line only names fields.
 */
package t3.utils.export.entries;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.utils.connman.Connection3;
import t3.utils.export.ExportSettings;

/**
 * A CSV file imported into a collection, one document per line; the header line (or field1,
 * field2, ...) names the fields, and numbers and booleans keep their type.
 */
public class CsvEntry extends ImportEntry {

    private final ExportSettings settings;
    private final String delimiter;
    private final boolean header;

    public CsvEntry(SourceSpec spec, ExportSettings settings, String delimiter, boolean header) {
        super(spec);
        this.settings = settings;
        this.delimiter = delimiter;
        this.header = header;
    }

    public ExportSettings getSettings() {
        return settings;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public boolean hasHeader() {
        return header;
    }

    @Override
    public long execute(Connection3 target) throws IOException {
        MongoCollection<Document> collection = target.getDatabase(getSpec().getDatabase()).getCollection(getSpec().getCollection());
        long count = 0;
        try (BufferedReader reader = new BufferedReader(settings.openReader())) {
            List<String> names = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                List<String> values = split(line);
                if (names == null && header) {
                    names = values;
                    continue;
                }
                Document document = new Document();
                for (int i = 0; i < values.size(); i++) {
                    // Values beyond the header, or all values when there is no header, get
                    // positional names: header "a,b" and line "1,x,true" give a=1, b="x",
                    // field3=true.
                    document.put(names != null && i < names.size() ? names.get(i) : "field" + (i + 1), typed(values.get(i)));
                }
                getSpec().getInsertMode().insert(collection, document);
                count++;
            }
        }
        return count;
    }

    private List<String> split(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // Quotes toggle quoted mode and are not kept. Inside quotes a doubled quote adds one quote
        // and the delimiter is plain text, so with "," the line "a,""b""",c splits into a,"b" and
        // c.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && line.startsWith(delimiter, i)) {
                values.add(value.toString());
                value.setLength(0);
                // Skips the rest of a multi-character delimiter; the loop's i++ then moves past
                // it.
                i += delimiter.length() - 1;
            } else {
                value.append(c);
            }
        }
        // The last value is added after the loop, so a trailing delimiter gives a final empty
        // value.
        values.add(value.toString());
        return values;
    }

    private static Object typed(String value) {
        // Only lowercase true and false become Booleans.
        if (value.equals("true") || value.equals("false")) {
            return Boolean.valueOf(value);
        }
        try {
            // Up to 18 digits always fit in a long, so "007" becomes 7L. Longer integers and
            // decimals go to Double.parseDouble, and text it rejects, such as "", stays a String.
            return value.matches("-?\\d{1,18}") ? (Object) Long.parseLong(value) : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        // ImportEntry.fromMap checks this kind to route the map back to fromMap.
        map.put("kind", "csv");
        map.put("spec", getSpec().toMap());
        map.put("settings", settings.toMap());
        map.put("delimiter", delimiter);
        map.put("header", header);
        return map;
    }

    public static CsvEntry fromMap(Map map) {
        return new CsvEntry(SourceSpec.fromMap((Map) map.get("spec")), ExportSettings.fromMap((Map) map.get("settings")),
                (String) map.get("delimiter"), Boolean.TRUE.equals(map.get("header")));
    }
}
