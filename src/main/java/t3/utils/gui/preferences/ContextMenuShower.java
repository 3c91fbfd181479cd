/*
 * Viewer hook that pops up the shared context menu at the current mouse cursor position. It only
 * does so when the element is an action; for categories or any other element nothing is shown.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Menu;

import t3.utils.shortcuts.Action2;
import t3.utils.docking.ColumnViewerMenuAction;

class ContextMenuShower extends ColumnViewerMenuAction {

	final KeymapPreferences     owner;
	final Menu                  menu;

	ContextMenuShower(KeymapPreferences owner, ColumnViewer viewer, Menu menu) {
		super(viewer);
		this.owner = owner;
		this.menu  = menu;
	}

	@Override
	protected void showMenu(Object obj) {
		if (obj instanceof Action2) {
			menu.setLocation(menu.getDisplay().getCursorLocation());
			menu.setVisible(true);
		}
	}

}
