/*
 * Adds two ways to open the Map-Reduce editor in the main window: create fills a fresh tab from a
 * collection tab's query and attaches it to a dock tab, and MapReduceState rebuilds one from saved
 * state through createComponent.
 */
package t3.eldanex.gui.mapreduce;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The Map-Reduce tab of the main window.
 */
public class MapReduceTab extends MapReduceComposite {

    MapReduceTab(Composite parent, Connection3 connection, String database, String collection) {
        super(parent, connection, database, collection);
    }

    MapReduceTab(MapReduceState state, ParamMap params) {
        // Built with no connection; the saved settings are restored first, then a saved
        // connectionId leads to runWithConnection, whose callback shows the default collection
        // name.
        this((Composite) params.get("parent"), null, (String) state.get("database"), (String) state.get("collection"));
        restore(state);
        if (state.get("connectionId") != null) {
            runWithConnection(state, connection -> showDefaultCollectionName());
        }
    }

    /** Opens the tab on the collection, with the query, sort and limit of a collection tab when given. */
    public static MapReduceTab create(DockTabFolder folder, AppWindow appWindow, Connection3 connection, String database, String collection,
            String query, String sort, String limit, DTabItem tab) {
        MapReduceTab view = new MapReduceTab(folder, connection, database, collection);
        view.setInput(query, sort, limit);
        tab.setShowClose(true);
        tab.setControl(view);
        view.initialize();
        view.bindCollectionListener();
        return view;
    }

    /** The saved state of a Map-Reduce tab. */
    static class MapReduceState extends PropertyBag {
        MapReduceState() {
        }

        MapReduceState(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            // Version and type identify this kind of saved state; createComponent builds the tab
            // from it, with the parent taken from params.
            return 1;
        }

        @Override
        public String getType() {
            return "MapReduceTab";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            return new MapReduceTab(this, params);
        }
    }
}
