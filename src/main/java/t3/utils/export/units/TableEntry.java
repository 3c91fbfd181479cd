/*
 * Holds one import target (connection id, database, collection and insert mode) together with its
 * data masking unit. It converts to and from a map with "connectionId", "database", "collection",
 * "insertMode" and "masking" keys.
 */
package t3.utils.export.units;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.InsertMode;

/**
 * The target collection of a SQL import unit, its insert mode and its masking.
 */
public class TableEntry {

    private UUID targetConnectionId;
    private String targetDatabase;
    private String targetCollection;
    private InsertMode insertMode;
    private DataMaskingUnit maskingUnit;

    public TableEntry(UUID targetConnectionId, String targetDatabase, String targetCollection, InsertMode insertMode) {
        this.targetConnectionId = targetConnectionId;
        this.targetDatabase = targetDatabase;
        this.targetCollection = targetCollection;
        this.insertMode = insertMode;
        // Each new entry gets its own masking unit, built from the database and collection given
        // here.
        maskingUnit = DataMaskingUnit.create(new DataMaskingJob(), targetDatabase, targetCollection);
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(UUID id) {
        targetConnectionId = id;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String database) {
        targetDatabase = database;
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    public void setTargetCollection(String collection) {
        targetCollection = collection;
    }

    public InsertMode getInsertMode() {
        return insertMode;
    }

    public void setInsertMode(InsertMode insertMode) {
        this.insertMode = insertMode;
    }

    public DataMaskingUnit getMaskingUnit() {
        return maskingUnit;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // A null id stays null in the map, and fromMap turns it back into null.
        map.put("connectionId", targetConnectionId == null ? null : targetConnectionId.toString());
        map.put("database", targetDatabase);
        map.put("collection", targetCollection);
        // insertMode must be set, since name() is called on it.
        map.put("insertMode", insertMode.name());
        map.put("masking", maskingUnit.toMap());
        return map;
    }

    static TableEntry fromMap(Map<String, Object> map) {
        String id = (String) map.get("connectionId");
        // The constructor first builds a default masking unit, which the next line replaces with
        // the stored one. "insertMode" must be present for valueOf.
        TableEntry entry = new TableEntry(id == null ? null : UUID.fromString(id), (String) map.get("database"),
                (String) map.get("collection"), InsertMode.valueOf((String) map.get("insertMode")));
        entry.maskingUnit = DataMaskingUnit.fromMap(new DataMaskingJob(), (Map) map.get("masking"));
        return entry;
    }
}
