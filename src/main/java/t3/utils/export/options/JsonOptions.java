/*
 * Writes documents as JSON through the file-export hooks begin, write and end. Each document is
 * serialized with settings derived from the chosen JSON dialect. write puts a separator before
 * every document except the first, and begin and end add the brackets when array output is chosen.
 * The dialect, the array and comma flags and the id field are saved with the unit's options.
 */
package t3.utils.export.options;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.export.JsonFormat;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.file.FileExportUnit;
import t3.utils.export.source.ExportSource;

/**
 * A JSON export: the JSON dialect, and documents one per line, comma separated or as one array.
 */
public class JsonOptions extends FileExportUnit {

    private JsonFormat jsonFormat = JsonFormat.JSON_MONGO_SHELL;
    private boolean arrayFormat;
    private boolean commaSeparated;
    private String idField = "_id";

    public JsonOptions(ExportSource source) {
        super(source);
    }

    @Override
    public ExportFormat getFormat() {
        return ExportFormat.JSON;
    }

    @Override
    public String getExtension() {
        return "json";
    }

    public static JsonWriterSettings settingsFor(JsonFormat format) {
        // The Mongo shell dialect uses shell mode and every other dialect uses relaxed mode; only
        // JSON_SIMPLE_MULTILINE indents.
        return JsonWriterSettings.builder().outputMode(format == JsonFormat.JSON_MONGO_SHELL ? JsonMode.SHELL : JsonMode.RELAXED)
                .indent(format == JsonFormat.JSON_SIMPLE_MULTILINE).build();
    }

    @Override
    protected void begin(Writer out) throws IOException {
        if (arrayFormat) {
            out.write("[\n");
        }
    }

    @Override
    protected void write(Writer out, Document document, long index) throws IOException {
        if (index > 0) {
            // Array output needs commas, so either flag gives ",\n"; otherwise documents are
            // separated by newlines only. Two documents as an array give "[\n", d1, ",\n", d2,
            // "\n]\n".
            out.write(arrayFormat || commaSeparated ? ",\n" : "\n");
        }
        // Settings are rebuilt for each document from the current dialect.
        out.write(document.toJson(settingsFor(jsonFormat)));
    }

    @Override
    protected void end(Writer out) throws IOException {
        // With no documents, an array export is "[\n\n]\n" and a plain export is a single newline.
        out.write(arrayFormat ? "\n]\n" : "\n");
    }

    @Override
    protected void writeOptions(Map options) {
        options.put("jsonFormat", jsonFormat.name());
        options.put("array", arrayFormat);
        options.put("commas", commaSeparated);
        options.put("idField", idField);
    }

    @Override
    protected void readOptions(Map options) {
        jsonFormat = JsonFormat.valueOf((String) options.getOrDefault("jsonFormat", jsonFormat.name()));
        // A missing or non-boolean value reads as false, and so does commas below.
        arrayFormat = Boolean.TRUE.equals(options.get("array"));
        commaSeparated = Boolean.TRUE.equals(options.get("commas"));
        idField = (String) options.get("idField");
    }

    public JsonFormat getJsonFormat() {
        return jsonFormat;
    }

    public void setJsonFormat(JsonFormat jsonFormat) {
        this.jsonFormat = jsonFormat;
    }

    public boolean isArrayFormat() {
        return arrayFormat;
    }

    public void setArrayFormat(boolean arrayFormat) {
        this.arrayFormat = arrayFormat;
    }

    public boolean isCommaSeparated() {
        return commaSeparated;
    }

    public void setCommaSeparated(boolean commaSeparated) {
        this.commaSeparated = commaSeparated;
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }
}
