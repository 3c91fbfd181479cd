/*
 * Removes the chosen key stroke from the action in the owner's keymap when its menu entry is
 * selected, then refreshes that tree row so its shortcuts redraw.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.actions.KeyStroke;
import t3.utils.shortcuts.Action2;

/**
 * "Remove <stroke>" menu entry: takes one key stroke from the action.
 */
class RemoveShortcutListener extends SelectionAdapter {

	final KeymapPreferences     owner;
	final Object                item;
	final KeyStroke             shortcut;
	final TreeViewer            viewer;

	RemoveShortcutListener(KeymapPreferences owner, Object item, KeyStroke shortcut, TreeViewer viewer) {
		this.owner    = owner;
		this.item     = item;
		this.shortcut = shortcut;
		this.viewer   = viewer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The item must be an Action2; any other object makes the cast throw before the keymap
		// changes.
		owner.keymap.removeShortcut((Action2)item, shortcut);
		viewer.refresh(item);
	}

}
