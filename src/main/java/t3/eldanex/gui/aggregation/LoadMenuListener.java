/*
 * Rebuilds the load drop-down each time it opens. The old items are disposed, a Load query item
 * that opens the saved-query dialog is added, and the owner appends its load-file item.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Fills the load menu each time it opens: load a saved query, or a file.
 */
class LoadMenuListener extends MenuAdapter {
	final AggregationComposite owner;
	final Menu menu;

	LoadMenuListener(AggregationComposite owner, Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		// Disposing the items first stops repeated openings from stacking duplicate items.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		AcceleratorMenuItem load = new AcceleratorMenuItem(menu, SWT.NONE);
		load.setText("&Load query");
		load.setImage(IconLoader.load(IconName.Open));
		load.addListener(SWT.Selection, event -> owner.openLoadQueryDialog());
		owner.addLoadFileMenuItem(menu);
	}
}
