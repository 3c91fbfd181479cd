/*
 * Holds one JSON import row and converts it to and from a plain map for saving. The constructor
 * always gives the row a new masking unit for its database and collection; fromMap rebuilds the
 * row through the constructor and then swaps in the saved masking unit when one is read back.
 * database, collection and insertMode are package-visible and can change, while settings and
 * connectionId are fixed at construction.
 */
package t3.utils.export.jsonimport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.ExportSettings;
import t3.utils.export.InsertMode;

/**
 * A row of the JSON import table: where the JSON comes from, the collection it goes to, the
 * insert mode and its masking.
 */
class ImportSource {

    private final ExportSettings settings;
    String database;
    String collection;
    private final UUID connectionId;
    InsertMode insertMode;
    private DataMaskingUnit maskingUnit;

    ImportSource(ExportSettings settings, String database, String collection, UUID connectionId, InsertMode insertMode) {
        this.settings = settings;
        this.database = database;
        this.collection = collection;
        this.connectionId = connectionId;
        this.insertMode = insertMode;
        // A default unit is made here so toMap can call maskingUnit.toMap even for a row that was
        // never given a saved unit.
        maskingUnit = DataMaskingUnit.create(new DataMaskingJob(), database, collection);
    }

    ImportSource withMaskingUnit(DataMaskingUnit unit) {
        // A null unit keeps the current one, so fromMap keeps the default unit whenever
        // DataMaskingUnit.fromMap yields null.
        if (unit != null) {
            maskingUnit = unit;
        }
        return this;
    }

    ExportSettings getSettings() {
        return settings;
    }

    String getDatabase() {
        return database;
    }

    String getCollection() {
        return collection;
    }

    InsertMode getInsertMode() {
        return insertMode;
    }

    DataMaskingUnit getMaskingUnit() {
        return maskingUnit;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("settings", settings.toMap());
        map.put("database", database);
        map.put("collection", collection);
        // A null connection id is stored as null, and fromMap turns null back into a null UUID.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        // Stored by constant name; a null insertMode makes this throw NullPointerException.
        map.put("insertMode", insertMode.name());
        map.put("masking", maskingUnit.toMap());
        return map;
    }

    static ImportSource fromMap(Map<String, Object> map) {
        String id = (String) map.get("connectionId");
        // InsertMode.valueOf throws when the saved name is missing or matches no constant, and
        // UUID.fromString throws for a malformed id.
        return new ImportSource(ExportSettings.fromMap((Map) map.get("settings")), (String) map.get("database"),
                (String) map.get("collection"), id == null ? null : UUID.fromString(id),
                InsertMode.valueOf((String) map.get("insertMode")))
                        .withMaskingUnit(DataMaskingUnit.fromMap(new DataMaskingJob(), (Map) map.get("masking")));
    }
}
