package t3.utils.state;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.Feature;

/**
 * Saved state of a component: named values plus the type and version of their layout. Each kind
 * of state rebuilds its component through createComponent. In stored form (toMap) it also names
 * its class, so the store can make the right kind back from it.
 */
public abstract class PropertyBag {

    private final Map<String, Object> content;
    private String id;

    protected PropertyBag() {
        content = new LinkedHashMap<>();
    }

    protected PropertyBag(Map map) {
        content = new LinkedHashMap<>(map);
    }

    public abstract int getVersion();

    public abstract String getType();

    /** Builds the component back from this state; params holds what the component needs around it. */
    public abstract CopyOperation createComponent(ParamMap params);

    /** The feature the component needs; without it the state is not restored. Null for none. */
    public Feature getAppFeature() {
        return null;
    }

    /** The value under the key; "part.name", when no value has that key, reads name in the map kept under part. */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !content.containsKey(key) && content.get(key.substring(0, dot)) instanceof Map) {
            return ((Map<?, ?>) content.get(key.substring(0, dot))).get(key.substring(dot + 1));
        }
        return content.get(key);
    }

    public Object getOrDefault(String key, Object defaultValue) {
        return content.getOrDefault(key, defaultValue);
    }

    public void put(String key, Object value) {
        content.put(key, value);
    }

    public int size() {
        return content.size();
    }

    public Map<String, Object> getContent() {
        return content;
    }

    /** The key the state is kept under in the store; null until it is stored. */
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * Keeps the state of a part of the component under the part's type, where CopyOperation.find
     * looks, and returns that key.
     */
    public String store(CopyOperation part) {
        PropertyBag state = part.getState();
        put(state.getType(), state.toMap());
        return state.getType();
    }

    /** Keeps the query builder's state like store, and notes its key under "queryBuilder". */
    public void putQueryBuilder(CopyOperation queryBuilder) {
        put("queryBuilder", store(queryBuilder));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("class", getClass().getName());
        map.put("id", id);
        map.put("data", content);
        return map;
    }

    /** Makes a state back from its stored form; null when its class can't be made. */
    static PropertyBag fromMap(Map<String, ?> map) {
        try {
            Constructor<?> constructor = Class.forName((String) map.get("class")).getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            PropertyBag state = (PropertyBag) constructor.newInstance(map.get("data"));
            state.id = (String) map.get("id");
            return state;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.warn(e, "Cannot read saved state of class {}", map.get("class"));
            return null;
        }
    }
}
