/*
 * Content provider tied to a QueryTreePanel2. Applying a list of items selects them in the panel's
 * tree, clears the collected items and refreshes the panel.
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.gui.KeymapFilterPanel;
import t3.utils.docking.WidgetUtils;

class QueryListBinding extends QueryTreeContentProvider {
	final QueryTreePanel2 owner;

	QueryListBinding(QueryTreePanel2 panel, TreeViewer uriTree, boolean isReadOnly, KeymapFilterPanel queryFilterPanel, Object provider, boolean isTabEnabled) {
		super(uriTree, isReadOnly, queryFilterPanel, provider, isTabEnabled);
		owner = panel;
	}

	@Override
	public void applyItems(final List selected) {
		// Runs through WidgetUtils.runIfAlive on the panel's viewer, in this order: select, clear,
		// refresh.
		WidgetUtils.runIfAlive(owner.treeViewer, (java.lang.Runnable) () -> {
			selectInTree(selected, owner.treeViewer, owner.treeState);
			clearCollected();
			owner.refreshAfterChange();
		});
	}
}
