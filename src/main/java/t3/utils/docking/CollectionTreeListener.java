package t3.utils.docking;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;

/**
 * Told when a collection in the connection tree is renamed, so views of it can follow.
 */
public interface CollectionTreeListener {

    void refreshTree(Connection3 connection, DatabaseNode database, NamedItem collection, String newCollectionName);
}
