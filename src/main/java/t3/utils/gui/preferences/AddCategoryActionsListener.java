/*
 * Handles a selection by passing each action Action2 lists for one category to the owner's keymap
 * addAction, then refreshing the tree viewer.
 */
package t3.utils.gui.preferences;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.shortcuts.Action2;
import t3.utils.actions.ActionCategory;

class AddCategoryActionsListener extends SelectionAdapter {

	final KeymapPreferences     owner;
	final Object                category;
	final TreeViewer            viewer;

	AddCategoryActionsListener(KeymapPreferences owner, Object category, TreeViewer viewer) {
		this.owner    = owner;
		this.category = category;
		this.viewer   = viewer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Category is held as Object, so a value that is not an ActionCategory throws
		// ClassCastException here.
		for (Action2 action: Action2.actionsInCategory((ActionCategory)category))
			owner.keymap.addAction(action);
		// Refresh once, after all changes, so the tree re-reads them.
		viewer.refresh();
	}

}
