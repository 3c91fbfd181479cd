package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Saved state of the connection tree: its open connections, each with whether it was expanded.
 */
public class ViewState extends PropertyBag {

    public ViewState() {
    }

    ViewState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "OpenConnectionsTree";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new ConnectionTree(this, params);
    }
}
