/*
 * Persisted form of a SQL import tab. It is stored under the type key SqlImportTab with format
 * version 1, and it rebuilds a SqlImportTab from itself and the given parameters.
 */
package t3.utils.export.f.sqlimport;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Saved state of a SQL import tab.
 */
public class SavedState extends PersistedState {

    public SavedState() {
    }

    SavedState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "SqlImportTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new SqlImportTab(this, params);
    }
}
