/*
 * Holds where an import entry writes, how inserts are done and the entry's masking unit; entries
 * read it through getSpec. The constructor gives each spec a new masking unit for its database and
 * collection. withMaskingUnit swaps the unit in place and returns the same spec, which fromMap
 * uses to restore the saved masking.
 */
package t3.utils.export.entries;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.InsertMode;

/**
 * The collection an import entry writes into, how existing _ids are treated, and its masking.
 */
public class SourceSpec {

    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final InsertMode insertMode;
    /**
     * This is the only non-final field, so replacing it is seen by every holder of this spec.
     */
    private DataMaskingUnit maskingUnit;

    public SourceSpec(UUID connectionId, String database, String collection, InsertMode insertMode) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.insertMode = insertMode;
        maskingUnit = DataMaskingUnit.create(new DataMaskingJob(), database, collection);
    }

    public SourceSpec withMaskingUnit(DataMaskingUnit unit) {
        maskingUnit = unit;
        return this;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public InsertMode getInsertMode() {
        return insertMode;
    }

    public DataMaskingUnit getMaskingUnit() {
        return maskingUnit;
    }

    public Map toMap() {
        Map map = new HashMap();
        // A null connection id is stored as null, and fromMap turns it back into null.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        // The insert mode is stored by enum name, and fromMap's valueOf throws for a name
        // InsertMode does not have.
        map.put("insertMode", insertMode.name());
        map.put("masking", maskingUnit.toMap());
        return map;
    }

    public static SourceSpec fromMap(Map map) {
        String id = (String) map.get("connectionId");
        return new SourceSpec(id == null ? null : UUID.fromString(id), (String) map.get("database"),
                (String) map.get("collection"), InsertMode.valueOf((String) map.get("insertMode")))
                        .withMaskingUnit(DataMaskingUnit.fromMap(new DataMaskingJob(), (Map) map.get("masking")));
    }
}
