package t3.utils;

import t3.utils.state.CopyOperation;
import t3.utils.state.PropertyBag;
import t3.utils.state.StateMap;

/**
 * A component whose saveState gives the state that is kept across sessions.
 */
public interface StatefulComponent extends CopyOperation {

    StateMap saveState();

    @Override
    default PropertyBag getState() {
        return saveState();
    }
}
