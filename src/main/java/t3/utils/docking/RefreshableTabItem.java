package t3.utils.docking;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;

/**
 * Tab content that refreshes itself when its data or the collection it shows changes.
 */
public interface RefreshableTabItem {

    void refreshData();

    /** A null collection means a change to the whole database. */
    void onConnectionChanged(Connection3 connection, String database, String collection);

    void onCollectionRenamed(Connection3 connection, DatabaseNode database, NamedItem item, String newName);
}
