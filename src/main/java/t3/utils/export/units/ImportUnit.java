package t3.utils.export.units;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.utils.connman.Connection3;
import com.mongodb.client.MongoCollection;
import jdbc.JdbcSession;
import t3.sqlnosql.JdbcSessions;
import t3.utils.DocumentConverter;
import t3.utils.document.ArrayMatchMode;
import t3.utils.document.FieldType;
import t3.utils.export.InsertMode;
import t3.utils.export.f.sqlimport.FieldMapper;
import t3.utils.export.options.ErrorHandling;
import t3.utils.export.options.NullHandling;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * A SQL table imported into a collection: the source location, the column to field mapping,
 * how NULLs, errors, arrays and dotted names are handled, and the target.
 */
public class ImportUnit {

    /** How rows become documents. */
    public static class SqlSettings {
        /**
         * Defaults: a null column leaves no field, the first failing row stops the import, index
         * suffixes in names are not read as arrays, and dotted names stay flat.
         */
        private NullHandling nullMode = NullHandling.SKIP_FIELD;
        private ErrorHandling errorMode = ErrorHandling.ABORT;
        private ArrayMatchMode arrayMode = ArrayMatchMode.NONE;
        private boolean embeddedDocs;

        public NullHandling getNullMode() {
            return nullMode;
        }

        public void setNullMode(NullHandling nullMode) {
            this.nullMode = nullMode;
        }

        public ErrorHandling getErrorMode() {
            return errorMode;
        }

        public void setErrorMode(ErrorHandling errorMode) {
            this.errorMode = errorMode;
        }

        public ArrayMatchMode getArrayMode() {
            return arrayMode;
        }

        public void setArrayMode(ArrayMatchMode arrayMode) {
            this.arrayMode = arrayMode;
        }

        public boolean isEmbeddedDocs() {
            return embeddedDocs;
        }

        public void setEmbeddedDocs(boolean embeddedDocs) {
            this.embeddedDocs = embeddedDocs;
        }
    }

    /** A line of the unit's description. */
    public static class Item {
        public final String description;

        Item(String description) {
            this.description = description;
        }
    }

    /**
     * The name part is greedy, so "a[1][2]" gives name "a[1]" and index 2.
     */
    private static final Pattern EXACT_INDEX = Pattern.compile("(.+)\\[(\\d+)]");
    /**
     * Accepts "[n]", ".n" or "_n" at the end of a name. With a full match the lazy name part turns
     * "x_1_2" into name "x_1" and index 2 in group 3.
     */
    private static final Pattern ANY_INDEX = Pattern.compile("(.+?)(?:\\[(\\d+)]|[._](\\d+))");

    private UUID sourceConnectionId;
    private String sourceDatabase;
    private String sourceCollection;
    private String sourceTable;
    private List<FieldMapper> selectedFields;
    private final SqlSettings sqlOptions = new SqlSettings();
    private final List<TableEntry> entries = new ArrayList<>();

    public void addEntry(TableEntry entry) {
        entries.add(entry);
    }

    /**
     * Returns the first entry. With no entries this throws IndexOutOfBoundsException, and every
     * target getter below goes through it.
     */
    public TableEntry getMaskingHolder() {
        return entries.get(0);
    }

    public ImportUnit getImportUnit() {
        return this;
    }

    public UUID getTargetConnectionId() {
        return getMaskingHolder().getTargetConnectionId();
    }

    public String getTargetDatabase() {
        return getMaskingHolder().getTargetDatabase();
    }

    public String getTargetCollection() {
        return getMaskingHolder().getTargetCollection();
    }

    public InsertMode getInsertMode() {
        return getMaskingHolder().getInsertMode();
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(UUID id) {
        sourceConnectionId = id;
    }

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public void setSourceDatabase(String database) {
        sourceDatabase = database;
    }

    /** The SQL schema of the source table. */
    public String getSourceCollection() {
        return sourceCollection;
    }

    public void setSourceCollection(String schema) {
        sourceCollection = schema;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(String table) {
        sourceTable = table;
    }

    public List<FieldMapper> getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(List<FieldMapper> fields) {
        selectedFields = fields;
    }

    public SqlSettings getSqlOptions() {
        return sqlOptions;
    }

    public List<Item> describeItems(Connection3 target) {
        List<Item> items = new ArrayList<>();
        items.add(new Item("Source table: " + sourceTable));
        // A null target shows "no connection", but the database and collection still come from the
        // first entry.
        items.add(new Item("Target: " + (target == null ? "no connection" : target.getConfig().getDisplayName()) + " > "
                + getTargetDatabase() + "." + getTargetCollection()));
        return items;
    }

    /** Imports every row of the source table into the target collection; returns the documents written. */
    public long execute(JdbcSession session, Connection3 target) {
        MongoCollection<Document> collection = target.getDatabase(getTargetDatabase()).getCollection(getTargetCollection());
        // A one-element array lets the lambda raise the total. It only counts after insert
        // returns, so a failed insert is not counted.
        long[] count = {0};
        IDispatchDocumentWriter writer = (document, context) -> {
            getInsertMode().insert(collection, DocumentConverter.convert(document));
            count[0]++;
        };
        // The masking writer wraps the insert writer only when a mapping is set, so masked fields
        // change before the insert.
        DataMaskingUnit masking = getMaskingHolder().getMaskingUnit();
        if (masking.getMapping() != null) {
            writer = MaskingDocumentWriterBuilder.create(writer, masking.getMapping().getMaskedFields(), masking.getSession()).build();
        }
        // begin, then one write per row, then finish and close all run in that order on the
        // outermost writer.
        writer.begin();
        long index = 0;
        for (Map<String, Object> row : JdbcSessions.open(session, sourceDatabase, sourceCollection, sourceTable).readRows(0)) {
            try {
                // Arguments are evaluated left to right. A row that fails conversion leaves index
                // unchanged, while a row that fails inside the writer has already used its index.
                writer.write(DocumentConverter.fromBson(toDocument(row, selectedFields, sqlOptions)),
                        new DispatchContext(getTargetCollection(), index++));
            } catch (RuntimeException e) {
                // Under any other error mode the failing row is dropped and the loop goes on.
                if (sqlOptions.getErrorMode() == ErrorHandling.ABORT) {
                    throw e;
                }
            }
        }
        // The final context carries the number of indexes used, for example 5 after five written
        // rows.
        writer.finish(new DispatchContext(getTargetCollection(), index));
        writer.close();
        return count[0];
    }

    /** The document for a table row under the given mapping and settings. */
    public static Document toDocument(Map<String, Object> row, List<FieldMapper> fields, SqlSettings settings) {
        Document document = new Document();
        for (FieldMapper field : fields) {
            Object value = row.get(field.getColumn());
            // Under SKIP_FIELD a null column leaves no field. Under any other mode the field is
            // stored as null, and convert is skipped.
            if (value == null && settings.getNullMode() == NullHandling.SKIP_FIELD) {
                continue;
            }
            put(document, field.getFieldName(), value == null ? null : convert(value, field.getMongoType()), settings);
        }
        return document;
    }

    private static void put(Document document, String name, Object value, SqlSettings settings) {
        // Picks the pattern for the mode, but the match is only used when array matching is on.
        Matcher index = (settings.getArrayMode() == ArrayMatchMode.EXACT ? EXACT_INDEX : ANY_INDEX).matcher(name);
        if (settings.getArrayMode() != ArrayMatchMode.NONE && index.matches()) {
            // The array check comes before the dotted check. Under ANY_INDEX, "a.0" therefore
            // becomes element 0 of array "a" rather than field "0" of a sub-document "a".
            List<Object> array = (List<Object>) document.computeIfAbsent(index.group(1), k -> new ArrayList<>());
            int i = Integer.parseInt(index.group(2) != null ? index.group(2) : index.group(3));
            // Pads with nulls up to the index: "tags[2]" on a new document gives [null, null,
            // value], and a later "tags[0]" fills the first slot.
            while (array.size() <= i) {
                array.add(null);
            }
            array.set(i, value);
        } else if (settings.isEmbeddedDocs() && name.contains(".")) {
            String head = name.substring(0, name.indexOf('.'));
            // Recurses on the rest of the name, so "a.b.c" nests two levels deep and array
            // matching also applies to the remainder.
            put((Document) document.computeIfAbsent(head, k -> new Document()), name.substring(head.length() + 1), value, settings);
        } else {
            document.put(name, value);
        }
    }

    private static Object convert(Object value, FieldType type) {
        // Values that are not already of the wanted kind are parsed from this text.
        String text = value.toString();
        switch (type) {
        case STRING:
            return text;
        case NUMBER_INT:
            // Numbers are narrowed, so 3.9 becomes 3. Text such as "3.9" throws
            // NumberFormatException, which execute handles by the error mode.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        case NUMBER_LONG:
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
        case NUMBER:
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
        case NUMBER_DECIMAL:
            // Built from the text, so the exact decimal digits are kept, unlike a double.
            return new Decimal128(new BigDecimal(text));
        case BOOLEAN:
            // A number is true when its int value is non-zero; text is true only for "true", in
            // any case.
            return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                    : Boolean.parseBoolean(text);
        case DATE:
            // Text must be an ISO-8601 instant ending in Z, as Instant.parse requires.
            return value instanceof Instant ? Date.from((Instant) value) : value instanceof Date ? value : Date.from(Instant.parse(text));
        case OBJECT_ID:
            return new ObjectId(text);
        default:
            // Other types keep the JDBC value, with an Instant turned into a Date.
            return value instanceof Instant ? Date.from((Instant) value) : value;
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
        map.put("sourceDatabase", sourceDatabase);
        // The schema is stored under "sourceSchema".
        map.put("sourceSchema", sourceCollection);
        map.put("sourceTable", sourceTable);
        List<Map<String, Object>> fields = null;
        if (selectedFields != null) {
            fields = new ArrayList<>();
            for (FieldMapper field : selectedFields) {
                fields.add(field.toMap());
            }
        }
        map.put("fields", fields);
        // Enums are saved by name, and fromMap reads them back with valueOf.
        map.put("nullMode", sqlOptions.nullMode.name());
        map.put("errorMode", sqlOptions.errorMode.name());
        map.put("arrayMode", sqlOptions.arrayMode.name());
        map.put("embeddedDocs", sqlOptions.embeddedDocs);
        List<Map<String, Object>> targets = new ArrayList<>();
        entries.forEach(e -> targets.add(e.toMap()));
        map.put("entries", targets);
        return map;
    }

    /**
     * Needs the "nullMode", "errorMode", "arrayMode" and "entries" keys; if one is missing,
     * valueOf or the loop throws. "fields" may be absent, which leaves selectedFields null.
     */
    public static ImportUnit fromMap(Map<String, Object> map) {
        ImportUnit unit = new ImportUnit();
        String id = (String) map.get("sourceConnectionId");
        unit.sourceConnectionId = id == null ? null : UUID.fromString(id);
        unit.sourceDatabase = (String) map.get("sourceDatabase");
        unit.sourceCollection = (String) map.get("sourceSchema");
        unit.sourceTable = (String) map.get("sourceTable");
        if (map.get("fields") != null) {
            unit.selectedFields = new ArrayList<>();
            for (Map<String, Object> field : (List<Map<String, Object>>) map.get("fields")) {
                unit.selectedFields.add(FieldMapper.fromMap(field));
            }
        }
        unit.sqlOptions.nullMode = NullHandling.valueOf((String) map.get("nullMode"));
        unit.sqlOptions.errorMode = ErrorHandling.valueOf((String) map.get("errorMode"));
        unit.sqlOptions.arrayMode = ArrayMatchMode.valueOf((String) map.get("arrayMode"));
        // Only a stored Boolean true turns on embedded documents; an absent key or any other value
        // gives false.
        unit.sqlOptions.embeddedDocs = Boolean.TRUE.equals(map.get("embeddedDocs"));
        for (Map<String, Object> entry : (List<Map<String, Object>>) map.get("entries")) {
            unit.entries.add(TableEntry.fromMap(entry));
        }
        return unit;
    }
}
