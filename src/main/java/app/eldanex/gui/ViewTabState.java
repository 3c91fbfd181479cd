/*
 * Saved state for a view tab: it reports type ViewTab, version 1 and the collection-tab feature,
 * and restoring it builds a ViewTab from this state and the given parameters.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class ViewTabState extends PropertyBag {
    public ViewTabState() {
    }

    public ViewTabState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "ViewTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.COLLECTION_TAB;
    }

    @Override
    public CopyOperation createComponent(ParamMap context) {
        return createTab(context);
    }

    public ViewTab createTab(ParamMap context) {
        return new ViewTab(this, context);
    }
}
