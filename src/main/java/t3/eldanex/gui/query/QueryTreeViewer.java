/*
 * Tree viewer that reports the expanding and collapsing of TreeNode items to its QueryTreePanel2
 * before the normal handling runs, and skips refresh while the panel's suppressEvents flag is set.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.resourcetree.TreeNode;

class QueryTreeViewer extends TreeViewer {
	final QueryTreePanel2 owner;

	QueryTreeViewer(QueryTreePanel2 panel, Tree tree) {
		super(tree);
		owner = panel;
	}

	@Override
	protected void handleTreeExpand(TreeEvent event) {
		final Widget item = event.item;
		// Items whose data is not a TreeNode expand without notifying the panel.
		if (item instanceof TreeItem) {
			final var itemData = ((TreeItem) item).getData();
			if (itemData instanceof TreeNode) {
				final TreeNode bookmarkNode = (TreeNode) itemData;
				owner.notifyExpanded(bookmarkNode);
			}
		}
		// The panel is told first, so it sees the node before the viewer builds its children.
		super.handleTreeExpand(event);
	}

	@Override
	protected void handleTreeCollapse(TreeEvent event) {
		final Widget item = event.item;
		if (item instanceof TreeItem) {
			final var itemData = ((TreeItem) item).getData();
			if (itemData instanceof TreeNode) {
				final TreeNode bookmarkNode = (TreeNode) itemData;
				owner.notifyCollapsed(bookmarkNode);
			}
		}
		super.handleTreeCollapse(event);
	}

	@Override
	public void refresh() {
		// While suppressEvents is true, refresh calls are dropped rather than deferred.
		if (owner.suppressEvents) {
			return;
		}
		super.refresh();
	}
}
