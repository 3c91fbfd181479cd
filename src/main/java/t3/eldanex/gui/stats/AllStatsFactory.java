/*
 * Builds a statistics tab whose query gathers dbStats for the tab's database and collStats for
 * each of its collections into one document. The query runs on a background thread whenever the
 * tab refreshes.
 */
package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;

/**
 * The statistics of a database and of each of its collections in one tab.
 */
public class AllStatsFactory {

    public static StatsTab create(Composite parent, AppWindow appWindow, Connection3 connection) {
        return new StatsTab(parent, connection, tab -> {
            // The database's reply sits under its own name and each collection's reply under the
            // collection name. This takes one command per collection.
            Document all = new Document(tab.getDatabaseName(), tab.command(new Document("dbStats", 1)));
            for (String collection : connection.getDatabase(tab.getDatabaseName()).listCollectionNames()) {
                all.append(collection, tab.command(new Document("collStats", collection)));
            }
            return all;
        });
    }
}
