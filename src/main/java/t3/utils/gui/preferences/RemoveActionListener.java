/*
 * Selection handler that clears all shortcuts of the captured action in the owner's keymap and
 * refreshes only that action's row; the item must be an Action2.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.shortcuts.Action2;

class RemoveActionListener extends SelectionAdapter {

	final KeymapPreferences     owner;
	final Object                item;
	final TreeViewer            viewer;

	RemoveActionListener(KeymapPreferences owner, Object item, TreeViewer viewer) {
		this.owner    = owner;
		this.item     = item;
		this.viewer   = viewer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.keymap.clearShortcuts((Action2)item);
		viewer.refresh(item);
	}

}
