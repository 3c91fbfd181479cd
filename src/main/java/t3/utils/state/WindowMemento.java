package t3.utils.state;

import java.util.Map;

import t3.utils.PropertyMap;

/**
 * Saved state of a window: its layout values (bounds, sash weights) as window properties.
 */
public abstract class WindowMemento extends PropertyBag {

    private static final String PROPERTIES = "properties";

    protected WindowMemento() {
    }

    protected WindowMemento(Map map) {
        super(map);
    }

    /** A state of the given window, under the id the window is stored with. */
    protected WindowMemento(CopyOperation window) {
        setId(JsonReader.getInstance().idOf(window));
    }

    public PropertyMap getProperties() {
        Object properties = get(PROPERTIES);
        if (!(properties instanceof PropertyMap)) {
            properties = properties == null ? new PropertyMap() : new PropertyMap((Map) properties);
            put(PROPERTIES, properties);
        }
        return (PropertyMap) properties;
    }
}
