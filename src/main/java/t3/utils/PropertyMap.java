package t3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.state.JsonReader;
import t3.utils.state.StateWriter;

/**
 * Named values of a saved layout, kept in order; toData gives them as text and the String
 * constructor reads that text back.
 */
public class PropertyMap extends LinkedHashMap<String, Object> {

    public PropertyMap() {
    }

    public PropertyMap(Map map) {
        super(map);
    }

    public PropertyMap(String data) {
        super((Map) JsonReader.parse(data));
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(this);
    }

    public String toData() {
        return StateWriter.toJson(this);
    }
}
