package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Saved form of a CollationOptionsComposite: whether custom collation is on and the index chosen
 * in each row.
 */
public class CollationState extends PropertyBag {

    public CollationState() {
    }

    public CollationState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "CollationOptionsComposite";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new CollationOptionsComposite(this, params);
    }
}
