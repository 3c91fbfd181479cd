/*
 * Lists the system collections of its database as view nodes. Background is false, so the items
 * are read only when resetItems runs, and getItems meanwhile shows the placeholder.
 */
package t3.utils.opentree.folders;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.ViewNode;

/**
 * The system collections folder of a database.
 */
public class SystemCollectionsFolder extends ConnectionHost<ViewNode> {

    public SystemCollectionsFolder(DatabaseNode database) {
        super(database, "System", false);
    }

    @Override
    protected void load() {
        Connection3 connection = getConnection();
        connection.getCollectionNames(getDatabaseName(), false);
        // Each name becomes a ViewNode built with this folder; resetItems then removes the items
        // held before loading.
        for (String name : connection.loadSystemCollectionNames(getDatabaseName(), null, false)) {
            new ViewNode(name, this);
        }
    }

    @Override
    protected ViewNode createItem(String name) {
        return new ViewNode(name, this);
    }
}
