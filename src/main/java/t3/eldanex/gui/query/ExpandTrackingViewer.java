/*
 * Tree viewer that records each expand or collapse of a TreeNode item in the owning panel's
 * ExpandedNodesStore, then runs the standard viewer handling. Recording is skipped while the
 * panel's expandedState is still null. That holds during the QueryTreePanel constructor, because
 * the store is created after this viewer.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.resourcetree.TreeNode;

class ExpandTrackingViewer extends TreeViewer {
    final QueryTreePanel panel;

    ExpandTrackingViewer(QueryTreePanel panel, Tree tree) {
        super(tree);
        this.panel = panel;
    }

    @Override
    protected void handleTreeExpand(TreeEvent event) {
        TreeItem item;
        Widget widget = event.item;
        if (widget instanceof TreeItem && this.panel.expandedState != null) {
            item = (TreeItem)widget;
            Object data = item.getData();
            if (data instanceof TreeNode) {
                TreeNode node = (TreeNode)data;
                this.panel.expandedState.expandNode(node);
            }
        }
        // The super call runs last and always, so expansion proceeds even for items whose data is
        // not a TreeNode.
        super.handleTreeExpand(event);
    }

    @Override
    protected void handleTreeCollapse(TreeEvent event) {
        TreeItem item;
        Widget widget = event.item;
        if (widget instanceof TreeItem && this.panel.expandedState != null) {
            item = (TreeItem)widget;
            Object data = item.getData();
            if (data instanceof TreeNode) {
                TreeNode node = (TreeNode)data;
                this.panel.expandedState.collapseNode(node);
            }
        }
        // Same order as on expand: record first, then let the viewer collapse the item.
        super.handleTreeCollapse(event);
    }
}
