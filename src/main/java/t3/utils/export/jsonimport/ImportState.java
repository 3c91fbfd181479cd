/*
 * Identifies itself as type JSONImportTab at version 1, and rebuilds its tab by passing itself and
 * the given parameters to a new JsonImportTab.
 */
package t3.utils.export.jsonimport;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Saved state of a JSON import tab.
 */
public class ImportState extends PersistedState {

    public ImportState() {
    }

    ImportState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "JSONImportTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new JsonImportTab(this, params);
    }
}
