/*
 * Mongo-connection tree node that passes either a local container or an entity id, plus its
 * parent, straight to the shared connection-node constructor.
 */
package app.resourcetree;

import app.sharing.ShareableResourceContainer;

public class MongoConnectionNode extends ConnectionNode {

    public MongoConnectionNode(ShareableResourceContainer container, TreeNode parent) {
        super(container, parent);
    }

    public MongoConnectionNode(String entityId, TreeNode parent) {
        super(entityId, parent);
    }
}
