/*
 * Tree node that stands for a ConnectionNode under a TreeData parent. It forwards name,
 * connection, color and tooltip requests to the wrapped node while keeping its own list of
 * DataSourceNode children.
 */
package t3.utils.opentree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;

import app.utils.connman.Connection3;

public class ConnectionProxyNode extends DataSourceNode {

    private TreeData parent;
    private ConnectionNode connectionNode;

    /**
     * Raw list that holds only what addChild adds; it is separate from the wrapped node's members.
     */
    private List children;

    public ConnectionProxyNode(TreeData parent, ConnectionNode connectionNode) {
        this.children = new ArrayList();
        this.parent = parent;
        this.connectionNode = connectionNode;

        // Registers with the parent last, after all fields are set.
        parent.registerChild(this);
    }

    public List getChildren() {
        return children;
    }

    public void addChild(DataSourceNode child) {
        children.add(child);
    }

    public void removeChild(DataSourceNode child) {
        children.remove(child);
    }

    @Override
    public DataSourceNode getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return connectionNode.getName();
    }

    @Override
    public Connection3 getConnection() {
        return connectionNode.getConnection();
    }

    @Override
    public ConnectionNode getConnectionNode() {
        // Returns the wrapped node's getConnectionNode, which for a ConnectionNode is that node
        // itself.
        return connectionNode.getConnectionNode();
    }

    @Override
    public Color getColor() {
        return connectionNode.getColor();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void fetchToolTip(Consumer consumer, boolean refresh) {
        // Passes refresh through, so tooltip behaviour is the same as the wrapped
        // ConnectionNode's.
        connectionNode.fetchToolTip(consumer, refresh);
    }
}
