package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.WidgetUtils;

/**
 * The Load button opens the saved queries, or a file when saved queries are not available; its
 * arrow opens the load menu.
 */
class LoadItemListener extends SelectionAdapter {
	final AggregationComposite owner;
	final Menu menu;
	final boolean savedQueries;

	LoadItemListener(AggregationComposite owner, Menu menu, boolean savedQueries) {
		this.owner = owner;
		this.menu = menu;
		this.savedQueries = savedQueries;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.detail == SWT.ARROW) {
			WidgetUtils.showMenu((ToolItem) e.widget, menu);
		} else if (savedQueries) {
			owner.openLoadQueryDialog();
		} else {
			owner.openFileDialog();
		}
	}
}
