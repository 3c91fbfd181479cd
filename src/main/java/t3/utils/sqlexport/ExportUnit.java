/*
 * Describes one collection-to-table step of a migration job and tells listeners after each setter
 * runs. create takes the collection as the table name and builds a database_collection.sql file
 * name. Each setter stores its field and then calls changed(). toMap and fromMap turn a unit into
 * a plain map and back with the same id, storing the mapping options' selection under "version".
 */
package t3.utils.sqlexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import t3.utils.sqlexport.mongomappings.MongoMapping;

/**
 * A unit of a migration to SQL: a source collection, the target table name and file, a filter for
 * the documents, and the mapping of the documents to tables.
 */
public class ExportUnit {
    private final MigrationJob job;
    /**
     * A fresh random id per new unit; fromMap replaces it with the stored one, so a reloaded unit
     * keeps its identity.
     */
    private UUID id = UUID.randomUUID();
    private String database;
    private String collection;
    private String name;
    private String fileName;
    private String filter;
    private MongoMapping mapping;
    /**
     * New units join a run by default; MappingBuilder runs only the selected ones.
     */
    private boolean selected = true;
    private final MappingOptions mappingOptions = new MappingOptions();
    private final List<Consumer<ExportUnit>> listeners = new ArrayList<>();

    private ExportUnit(MigrationJob job) {
        this.job = job;
    }

    public static ExportUnit create(MigrationJob job, String database, String collection) {
        ExportUnit unit = new ExportUnit(job);
        unit.database = database;
        unit.collection = collection;
        unit.name = collection;
        // For database "shop" and collection "orders" the file name is "shop_orders.sql".
        unit.fileName = MigrationJob.buildFileName(database, collection);
        return unit;
    }

    public MigrationJob getJob() {
        return job;
    }

    public UUID getId() {
        return id;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
        changed();
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
        changed();
    }

    /** The name of the unit's root table. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // Renaming also renames the unit's own mapping, so its root table name follows the unit.
        if (mapping != null) mapping.setName(name);
        changed();
    }

    /** The script file, relative to the job folder; used when the job has no target connection. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        changed();
    }

    public boolean hasTarget() {
        // A null or whitespace-only file name counts as no target; MigrationJob.validate reports
        // it when the job has no target connection.
        return fileName != null && !fileName.isBlank();
    }

    /** The query (JSON) the documents must match; blank for all. */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        changed();
    }

    public MongoMapping getMapping() {
        return mapping;
    }

    public void setMapping(MongoMapping mapping) {
        this.mapping = mapping;
        changed();
    }

    public MappingOptions getMappingOptions() {
        return mappingOptions;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed();
    }

    /** Told after every change of the unit. */
    public void addListener(Consumer<ExportUnit> listener) {
        listeners.add(listener);
    }

    void changed() {
        // Iterating a copy lets a listener add listeners during notification without a
        // ConcurrentModificationException.
        new ArrayList<>(listeners).forEach(l -> l.accept(this));
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("id", id.toString());
        map.put("database", database);
        map.put("collection", collection);
        map.put("name", name);
        map.put("fileName", fileName);
        map.put("filter", filter);
        map.put("selected", selected);
        map.put("version", mappingOptions.selection);
        map.put("mapping", mapping == null ? null : mapping.toMap());
        return map;
    }

    public static ExportUnit fromMap(MigrationJob job, Map map) {
        ExportUnit unit = new ExportUnit(job);
        // A missing or malformed "id" throws here, and a missing "selected" or "version" throws
        // when unboxed below.
        unit.id = UUID.fromString((String) map.get("id"));
        // Fields are assigned directly, not through setters, so loading notifies no listener.
        unit.database = (String) map.get("database");
        unit.collection = (String) map.get("collection");
        unit.name = (String) map.get("name");
        unit.fileName = (String) map.get("fileName");
        unit.filter = (String) map.get("filter");
        unit.selected = (Boolean) map.get("selected");
        unit.mappingOptions.selection = (Integer) map.get("version");
        unit.mapping = map.get("mapping") == null ? null : MongoMapping.fromMap((Map) map.get("mapping"));
        return unit;
    }

    @Override
    public String toString() {
        return database + "." + collection;
    }

    /** How embedded documents are mapped: 0 into columns of the parent table, 1 into tables of their own. */
    public class MappingOptions {
        /**
         * Passed to MongoMapping when MappingBuilder builds a default mapping; as an inner class,
         * setSelection notifies the owning unit's listeners.
         */
        private int selection;

        public int getSelection() {
            return selection;
        }

        public void setSelection(int selection) {
            this.selection = selection;
            changed();
        }
    }
}
