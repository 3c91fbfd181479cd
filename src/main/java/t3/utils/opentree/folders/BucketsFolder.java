/*
 * Lists the GridFS bucket names of its database as bucket nodes under the database node.
 * Background is false, so ConnectionHost.getItems never starts a load; the items are read only
 * through resetItems.
 */
package t3.utils.opentree.folders;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.GridFsBucketNode;

/**
 * The GridFS buckets folder of a database.
 */
public class BucketsFolder extends ConnectionHost<GridFsBucketNode> {

    public BucketsFolder(DatabaseNode database) {
        super(database, "GridFS Buckets", false);
    }

    @Override
    protected void load() {
        Connection3 connection = getConnection();
        connection.getCollectionNames(getDatabaseName(), false);
        // Each node is built with this folder and not kept here; resetItems afterwards drops
        // whatever items the folder held before, such as the placeholder.
        for (String name : connection.loadBucketNames(getDatabaseName(), null)) {
            new GridFsBucketNode(name, this);
        }
    }

    @Override
    protected GridFsBucketNode createItem(String name) {
        return new GridFsBucketNode(name, this);
    }
}
