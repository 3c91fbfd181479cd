/*
 * Builds a statistics tab that runs dbStats on the tab's database. The name is read each time the
 * query runs, so a later change applies on the next refresh.
 */
package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;

/**
 * The statistics tab of a database (dbStats).
 */
public class DatabaseStatsFactory {

    public static StatsTab create(Composite parent, AppWindow appWindow, Connection3 connection) {
        return new StatsTab(parent, connection, tab -> tab.command(new Document("dbStats", 1)));
    }
}
