package t3.eldanex.gui.sqltab;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The saved state of an SQL tab.
 */
public class SqlTabProperties extends PropertyBag {

    public SqlTabProperties() {
    }

    SqlTabProperties(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "SqlTabPanel";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new SqlTabPanel(this, params);
    }

    /** Keeps the state of the database and collection selector with the tab's. */
    void putSourceSelector(CopyOperation selector) {
        put("sourceSelector", store(selector));
    }
}
