/*
 * Helpers for choosing tree items and selecting them in a TreeViewer. watch adds candidate items,
 * collectIfWatched records the actual item whenever its watched counterpart is listed, and
 * clearCollected empties both lists. selectInTree refreshes the viewer, restores the stored
 * expansion, then walks every tree item depth-first with a stack, selecting nodes whose settings
 * are in savedItems.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.bookmark.HistoryItem;
import app.resourcetree.ResourceNode;

public interface TreeSelectable {

	/**
	 * Interface fields are implicitly public static final, so these two lists are shared by every
	 * implementer.
	 */
	List watchedItems = new ArrayList(); 
	List collectedItems = new ArrayList(); 

	default void collectIfWatched(HistoryItem watched, HistoryItem actual) {
		if (watchedItems.contains(watched)) {
			collectedItems.add(actual);
		}
	}
	
	default void clearCollected() {
		collectedItems.clear();
		watchedItems.clear();
	}

	default List getCollected() {
		return collectedItems;
	}

	default void watch(List watchedItems) {
		this.watchedItems.addAll(watchedItems);
	}

	void applyItems(List collected);

	default void selectInTree(List savedItems, TreeViewer viewer, ExpandedNodesStore expanded) {
		if (viewer==null) return;
		viewer.refresh();
		
		expanded.applyExpanded(viewer);
		
		List nodesToSelect=new ArrayList();
		Stack<TreeItem> stack=new Stack<TreeItem>();
		stack.addAll(List.of(viewer.getTree().getItems()));
		while (!stack.isEmpty()) {
			TreeItem item=stack.pop();
			Object object = item.getData();
			if (object instanceof ResourceNode) {
				ResourceNode rn = (ResourceNode) object;
				HistoryItem settings=rn.getSettings();
				// Nodes without settings are skipped, and their children are not pushed.
				if (settings==null) {
					continue;
				}
				ResourceNode foundItemNode=null;
				if (savedItems.contains(settings)) {
					foundItemNode=rn;
					nodesToSelect.add(foundItemNode);
				}
				// A matched folder that is still collapsed is expanded, and the expansion is
				// recorded in the store.
				if (foundItemNode!=null && settings.isFolder() && !viewer.getExpandedState(rn)) {
					viewer.setExpandedState(rn, true);
					expanded.expandNode(rn);
				}
	
			}
			if (item.getItems().length!=0) {
				stack.addAll(List.of(item.getItems()));
			}
		}
		// Passing true also scrolls the viewer to reveal the selected nodes.
		viewer.setSelection(new StructuredSelection(nodesToSelect), true);
	}
	
	
}
