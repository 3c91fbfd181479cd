package t3.eldanex.gui.intellishell.tab;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The saved state of an IntelliShell script tab; version 2 keeps the job in its map form.
 */
public class TabPropertyBag extends PropertyBag {

    public TabPropertyBag() {
    }

    TabPropertyBag(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String getType() {
        return "IntelliShellScriptTab";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new IntelliShellScriptTab(this, params);
    }
}
