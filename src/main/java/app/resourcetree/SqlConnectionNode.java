/*
 * SQL-connection tree node that hands a local container, or an entity id, plus its parent, to the
 * shared connection-node constructor.
 */
package app.resourcetree;

import app.sharing.ShareableResourceContainer;

public class SqlConnectionNode extends ConnectionNode {

    public SqlConnectionNode(ShareableResourceContainer container, TreeNode parent) {
        super(container, parent);
    }

    public SqlConnectionNode(String entityId, TreeNode parent) {
        super(entityId, parent);
    }
}
