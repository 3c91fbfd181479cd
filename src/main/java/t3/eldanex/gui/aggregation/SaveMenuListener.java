/*
 * Rebuilds the save menu each time it is shown, so its items follow the current feature set,
 * editor mode and view option.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Fills the save menu each time it opens: save the query or save it as, save to a file, and
 * create or update a view.
 */
class SaveMenuListener extends MenuAdapter {
	final AggregationComposite owner;
	final Menu menu;

	SaveMenuListener(AggregationComposite owner, Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		// Old items are disposed first, or each opening would append another full set.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		// Without this feature only the file items, and perhaps the view item, appear.
		if (AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
			if (!owner.isViewEditor()) {
				AcceleratorMenuItem save = new AcceleratorMenuItem(menu, SWT.NONE);
				save.setText("&Save query");
				save.setImage(IconLoader.load(IconName.Save));
				save.addListener(SWT.Selection, event -> owner.saveQuery());
			}
			owner.addSaveQueryAsMenuItem(menu);
			new MenuItem(menu, SWT.SEPARATOR);
		}
		owner.addSaveFileMenuItem(menu);
		owner.addSaveFileAsMenuItem(menu);
		// The separator is added only together with the view item, so the menu never ends in a
		// separator.
		if (owner.showViewOption) {
			new MenuItem(menu, SWT.SEPARATOR);
			owner.addCreateViewMenuItem(menu);
		}
	}
}
