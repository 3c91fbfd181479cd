/*
 * Menu selection handler that passes one tree item, cast to Action2, together with the tree's
 * shell and the viewer, to the owning KeymapPreferences page's editShortcut.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.shortcuts.Action2;

/**
 * "Add shortcut" menu entry: asks for a new key stroke for the action.
 */
class AddShortcutListener extends SelectionAdapter {

	final KeymapPreferences     owner;
	final Object                item;
	final TreeViewer            viewer;

	AddShortcutListener(KeymapPreferences owner, Object item, TreeViewer viewer) {
		this.owner    = owner;
		this.item     = item;
		this.viewer   = viewer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The item is fixed when the listener is created. The cast throws ClassCastException if
		// that item is not an Action2.
		owner.editShortcut((Action2)item, viewer.getTree().getShell(), viewer);
	}

}
