package t3.utils.export.tabs;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Saved state of a CSV or BSON import tab: its kind and its job.
 */
public class ImportTabState extends PersistedState {

    public ImportTabState() {
    }

    ImportTabState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "FileImportTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return FileImportTab.restore(this, (Composite) params.get("parent"));
    }
}
