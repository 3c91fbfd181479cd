package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;

/**
 * The status of the server (serverStatus).
 */
public class ServerStatusTab {

    public static StatsTab create(Composite parent, AppWindow appWindow, Connection3 connection) {
        return new StatsTab(parent, connection, tab -> tab.command(new Document("serverStatus", 1)));
    }
}
