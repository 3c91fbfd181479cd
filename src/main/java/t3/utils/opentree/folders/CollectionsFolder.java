/*
 * Lists the collections of its database as collection nodes, each marked as time series or not.
 * Background is false, so the items are read only when resetItems runs; until then getItems shows
 * the Loading placeholder.
 */
package t3.utils.opentree.folders;

import app.utils.connman.Connection3;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;

/**
 * The collections folder of a database.
 */
public class CollectionsFolder extends ConnectionHost<CollectionNode> {

    public CollectionsFolder(DatabaseNode database) {
        super(database, "Collections", false);
    }

    @Override
    protected void load() {
        Connection3 connection = getConnection();
        for (String name : connection.getCollectionNames(getDatabaseName(), false)) {
            // isTimeSeries is asked once for each collection name.
            new CollectionNode(name, connection.isTimeSeries(getDatabaseName(), name), this);
        }
    }

    @Override
    protected CollectionNode createItem(String name) {
        return new CollectionNode(name, false, this);
    }

    /**
     * False before loading and for the placeholder, since findItem skips placeholders; names must
     * match exactly, case included.
     */
    public boolean hasCollection(String name) {
        return findItem(name) != null;
    }
}
