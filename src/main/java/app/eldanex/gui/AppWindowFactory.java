/*
 * Gives the application window a factory that rebuilds it from a stored state. It reports version
 * 1 and type "AppWindow", and it creates a window from a parameter map, passing itself as the
 * window's state holder.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.WindowMemento;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;

public class AppWindowFactory extends WindowMemento {

    public AppWindowFactory() {
    }

    public AppWindowFactory(CopyOperation job) {
        super(job);
    }

    public AppWindowFactory(Map data) {
        super(data);
    }

    public AppWindow createWindow(ParamMap params) {
        return new AppWindow(this, params);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "AppWindow";
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return createWindow(params);
    }
}
