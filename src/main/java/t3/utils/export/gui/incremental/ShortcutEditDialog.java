package t3.utils.export.gui.incremental;

import java.util.Map;

import t3.utils.export.incremental.ExportTab;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Saved state of an export tab. Version 1 states held only the default folder and file name.
 */
public class ShortcutEditDialog extends PersistedState {

    public ShortcutEditDialog() {
    }

    ShortcutEditDialog(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return get("globalExportOptions") == null ? 1 : 2;
    }

    @Override
    public String getType() {
        return "ExportTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new ExportTab(this, params);
    }
}
