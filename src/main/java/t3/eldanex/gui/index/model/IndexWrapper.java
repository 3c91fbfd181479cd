/*
 * Holds one index as an editable IndexEditorModel plus display values for its size, keys,
 * properties, usage and status. captureState keeps a copy of the current definition, and
 * getSettings returns that copy, or the live model until a copy exists. toMap and fromMap turn a
 * row into a map and back, keeping only the definition as JSON, the name and the status; fromMap
 * rebuilds the keys and properties text from the definition.
 */
package t3.eldanex.gui.index.model;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * One row of the index manager: the index definition with its size, usage and status. The
 * settings are a copy of the definition as it was last read from the server.
 */
public class IndexWrapper {
    private IndexEditorModel index = new IndexEditorModel();
    /**
     * Null until captureState runs; getSettings falls back to index until then.
     */
    private IndexEditorModel settings;
    private String name;
    private double size;
    private String keysInfo;
    private String propertiesInfo;
    private String usage;
    private String status;
    private String statusLevel;

    public IndexEditorModel getIndex() {
        return index;
    }

    public void setIndex(IndexEditorModel index) {
        this.index = index;
    }

    /** Keeps a copy of the current definition as the server's state. */
    public void captureState() {
        settings = index.copy();
    }

    public IndexEditorModel getSettings() {
        return settings != null ? settings : index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public String getKeysInfo() {
        return keysInfo;
    }

    public void setKeysInfo(String keysInfo) {
        this.keysInfo = keysInfo;
    }

    public String getPropertiesInfo() {
        return propertiesInfo;
    }

    public void setPropertiesInfo(String propertiesInfo) {
        this.propertiesInfo = propertiesInfo;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusLevel() {
        return statusLevel;
    }

    public void setStatusLevel(String statusLevel) {
        this.statusLevel = statusLevel;
    }

    public Map toMap() {
        // Size, usage, status level, the key and property texts and the captured settings are left
        // out; fromMap derives the texts again and leaves the rest at their defaults.
        Map map = new HashMap();
        map.put("index", index.toDocument().toJson());
        map.put("name", name);
        map.put("status", status);
        return map;
    }

    public static IndexWrapper fromMap(Map map) {
        IndexWrapper wrapper = new IndexWrapper();
        // The index entry must be the JSON string that toMap writes; it fills the wrapper's fresh
        // model in place.
        wrapper.index.fromDocument(Document.parse((String) map.get("index")));
        wrapper.name = (String) map.get("name");
        wrapper.status = (String) map.get("status");
        wrapper.keysInfo = wrapper.index.getKeysInfo();
        wrapper.propertiesInfo = wrapper.index.getPropertiesInfo();
        return wrapper;
    }
}
