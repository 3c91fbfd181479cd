package t3.utils.state;

import java.util.Map;

/**
 * Saved state of a StatefulComponent.
 */
public abstract class StateMap extends PropertyBag {

    protected StateMap() {
    }

    protected StateMap(Map map) {
        super(map);
    }
}
