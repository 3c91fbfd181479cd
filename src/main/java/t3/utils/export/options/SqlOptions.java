/*
 * Writes a SQL script one document per call. The call with index 0 fixes the column list from that
 * document's keys and, when createTable is set, emits a CREATE TABLE with types guessed from its
 * values; every call then emits one INSERT over those same columns. Later documents are read only
 * through the first document's columns, so their extra fields are dropped and missing ones become
 * NULL. Identifiers are double-quoted and text values single-quoted, with embedded quotes doubled;
 * the table name and createTable flag round-trip through the options map.
 */
package t3.utils.export.options;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.file.FileExportUnit;
import t3.utils.export.source.ExportSource;

/**
 * A SQL script export: one INSERT statement per document into a table named after the
 * collection, optionally preceded by a CREATE TABLE for the first document's fields.
 */
public class SqlOptions extends FileExportUnit {

    private String tableName;
    private boolean createTable = true;
    /**
     * Filled at index 0 and reused for every later document, so the document with index 0 must be
     * written first.
     */
    private List<String> columns;

    public SqlOptions(ExportSource source) {
        super(source);
    }

    @Override
    public ExportFormat getFormat() {
        return ExportFormat.SQL;
    }

    @Override
    public String getExtension() {
        return "sql";
    }

    public String getTableName() {
        // A blank table name falls back to the source's collection name.
        return StringUtils.defaultIfBlank(tableName, getSource().getCollectionName());
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    @Override
    protected void write(Writer out, Document document, long index) throws IOException {
        String table = name(getTableName());
        if (index == 0) {
            columns = new ArrayList<>(document.keySet());
            if (createTable) {
                // Column types come from the first document only: a Number gives NUMERIC, a
                // Boolean BOOLEAN, a Date TIMESTAMP, and anything else, including null, TEXT.
                out.write("CREATE TABLE " + table + " (" + columns.stream().map(c -> name(c) + " " + typeOf(document.get(c)))
                        .collect(Collectors.joining(", ")) + ");\n");
            }
        }
        out.write("INSERT INTO " + table + " (" + columns.stream().map(SqlOptions::name).collect(Collectors.joining(", "))
                + ") VALUES (" + columns.stream().map(c -> literal(document.get(c))).collect(Collectors.joining(", "))
                + ");\n");
    }

    private static String name(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String typeOf(Object value) {
        return value instanceof Number ? "NUMERIC" : value instanceof Boolean ? "BOOLEAN" : value instanceof Date
                ? "TIMESTAMP" : "TEXT";
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // Embedded documents become JSON text and dates become ISO-8601 instants; for example,
        // O'Brien becomes 'O''Brien'.
        String text = value instanceof Document ? ((Document) value).toJson() : value instanceof Date
                ? ((Date) value).toInstant().toString() : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    protected void writeOptions(Map options) {
        options.put("table", tableName);
        options.put("createTable", createTable);
    }

    @Override
    protected void readOptions(Map options) {
        tableName = (String) options.get("table");
        // Only an explicit false turns table creation off, so a missing key keeps the default of
        // true.
        createTable = !Boolean.FALSE.equals(options.get("createTable"));
    }
}
