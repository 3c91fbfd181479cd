/*
 * Adds a Clear item to the output viewer's context menu each time the menu is shown. The item
 * shows the shortcut hint for the clear-result-view action. Its selection is handled by
 * ClearMenuItemListener, which resets the panel's output.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class ClearMenuListener extends MenuAdapter {

	final Menu menu;
	final IntelliShellPanel panel;
	
	ClearMenuListener(IntelliShellPanel owner, Menu menu) {
		this.panel = owner;
		this.menu = menu;
	}
	
	@Override
	public void menuShown(MenuEvent e) {
		// A separator goes in only when the menu already holds items, so an empty menu does not
		// start with a separator.
		if (menu.getItems().length > 0) {
			new MenuItem(menu, SWT.SEPARATOR);
		}
		MenuItem clearItem = new AcceleratorMenuItem(menu, SWT.PUSH);
		clearItem.setText("C&lear");
		clearItem.setImage(IconLoader.load(IconName.Broom));
		ShortcutHints.applyShortcut(clearItem, Action2.INTELLISHELL_CLEAR_RESULT_VIEW);
		clearItem.addSelectionListener(new ClearMenuItemListener(this));
	}
}
