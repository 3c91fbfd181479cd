package t3.utils.preview.sampling.requests;

import java.util.List;
import java.util.Map;

import jdbc.JdbcSession;
import org.bson.Document;
import t3.sqlnosql.JdbcSessions;
import t3.utils.export.f.sqlimport.FieldMapper;
import t3.utils.export.units.ImportUnit;
import t3.utils.export.units.ImportUnit.SqlSettings;

/**
 * A sample of a SQL table converted as an import unit would convert it.
 */
public class SchemaReadRequest {

    private final JdbcSession session;
    private final String database;
    private final String schema;
    private final String table;
    private final List<FieldMapper> fields;
    private final SqlSettings settings;
    private final int limit;

    public SchemaReadRequest(JdbcSession session, String database, String schema, String table, List<FieldMapper> fields,
            SqlSettings settings, int limit) {
        this.session = session;
        this.database = database;
        this.schema = schema;
        this.table = table;
        this.fields = fields;
        this.settings = settings;
        this.limit = limit;
    }

    /** The converted rows of the sample. */
    public List<Document> read() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to the sample.
        return JdbcSessions.open(session, database, schema, table).readRows(limit).stream()
                .map((Map<String, Object> row) -> ImportUnit.toDocument(row, fields, settings)).toList();
    }
}
