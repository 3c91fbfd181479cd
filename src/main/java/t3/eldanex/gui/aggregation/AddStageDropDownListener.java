package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.WidgetUtils;

/**
 * The Add stage button adds a stage at the end; its arrow opens the menu of other places.
 */
class AddStageDropDownListener extends SelectionAdapter {
	final AggregationComposite owner;
	final Menu menu;

	AddStageDropDownListener(AggregationComposite owner, Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.detail == SWT.ARROW) {
			WidgetUtils.showMenu((ToolItem) e.widget, menu);
		} else {
			owner.addStage(true);
		}
	}
}
