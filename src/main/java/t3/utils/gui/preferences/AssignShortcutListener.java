/*
 * Selection handler that binds a preset KeyStroke to the captured action in the owner's keymap and
 * refreshes that action's row. The action and stroke are fixed at construction, so each menu entry
 * needs its own instance.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.shortcuts.Action2;
import t3.utils.actions.KeyStroke;

class AssignShortcutListener extends SelectionAdapter {

	final KeymapPreferences     owner;
	final Object                item;
	final KeyStroke             shortcut;
	final TreeViewer            viewer;

	AssignShortcutListener(KeymapPreferences owner, Object item, KeyStroke shortcut, TreeViewer viewer) {
		this.owner    = owner;
		this.item     = item;
		this.shortcut = shortcut;
		this.viewer   = viewer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.keymap.addShortcut((Action2)item, shortcut);
		viewer.refresh(item);
	}

}
