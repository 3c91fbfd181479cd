package t3.utils.properties;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * A bag of properties that describes something (at version 1) but builds no component from them:
 * restoring one gives null.
 */
public abstract class AbstractPropertyBag extends PropertyBag {

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return null;
    }
}
