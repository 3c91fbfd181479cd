/*
 * Persisted state for a collection import tab, tagged with type "CollectionImportTab" and version
 * 1. createComponent rebuilds the tab from this state and the given parameters.
 */
package t3.utils.export.jsonimport;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Saved state of a collection import tab.
 */
public class TabState extends PersistedState {

    public TabState() {
    }

    TabState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "CollectionImportTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new CollectionImportTab(this, params);
    }
}
