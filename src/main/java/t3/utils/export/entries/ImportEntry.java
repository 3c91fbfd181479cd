package t3.utils.export.entries;

import java.util.Map;

import app.utils.connman.Connection3;

/**
 * One part of an import job: documents from somewhere into the collection its spec names.
 */
public abstract class ImportEntry {

    private final SourceSpec spec;

    protected ImportEntry(SourceSpec spec) {
        this.spec = spec;
    }

    public SourceSpec getSpec() {
        return spec;
    }

    /** Imports into the spec's collection on the given connection; returns the documents written. */
    public abstract long execute(Connection3 target) throws Exception;

    public abstract Map toMap();

    public static ImportEntry fromMap(Map map) {
        return "csv".equals(map.get("kind")) ? CsvEntry.fromMap(map)
                : "bson".equals(map.get("kind")) ? RestoreEntry.fromMap(map) : SourceEntry.fromMap(map);
    }
}
