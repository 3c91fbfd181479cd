/*
 * Rebuilds the unit table's context menu each time it is shown, with edit and remove items that
 * act on the tab's selected units.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Builds the context menu of the unit table each time it opens.
 */
class UnitMenuListener extends MenuAdapter
{
	final ReschemaTab tab;
	final Menu menu;

	UnitMenuListener(ReschemaTab tab, Menu menu)
	{
		this.tab = tab;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e)
	{
		// The old items are disposed first; otherwise each opening would add another pair.
		for (var item : menu.getItems())
			item.dispose();
		// Both items are disabled when nothing is selected in the unit viewer.
		var selected = !tab.unitViewer.getStructuredSelection().isEmpty();
		var edit = new MenuItem(menu, SWT.PUSH);
		edit.setText("Edit unit");
		edit.setEnabled(selected);
		edit.addListener(SWT.Selection, event -> tab.openSelectedUnits());
		var remove = new MenuItem(menu, SWT.PUSH);
		remove.setText("Remove unit");
		remove.setEnabled(selected);
		remove.addListener(SWT.Selection, event -> tab.removeSelectedUnits());
	}
}
