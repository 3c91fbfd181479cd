package t3.utils.state;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed to a component built from saved state, such as its parent widget.
 */
public class ParamMap implements TabParams {

    private final Map<String, Object> params = new HashMap<>();

    /** Takes pairs of key and value: ParamMap("parent", parent, "style", style). */
    public ParamMap(Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    public Object get(String key) {
        return params.get(key);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }
}
