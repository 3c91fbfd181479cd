package t3.utils.state;

import java.util.Map;

/**
 * Saved state of a tab kept in the state store.
 */
public abstract class PersistedState extends PropertyBag {

    protected PersistedState() {
    }

    protected PersistedState(Map map) {
        super(map);
    }
}
