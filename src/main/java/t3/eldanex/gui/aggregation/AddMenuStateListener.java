package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Enables the add-before and add-after items of the Add stage menu only while a stage is selected.
 */
class AddMenuStateListener extends MenuAdapter {
	final AggregationComposite owner;
	final MenuItem addBefore;
	final MenuItem addAfter;

	AddMenuStateListener(AggregationComposite owner, MenuItem addBefore, MenuItem addAfter) {
		this.owner = owner;
		this.addBefore = addBefore;
		this.addAfter = addAfter;
	}

	@Override
	public void menuShown(MenuEvent e) {
		boolean selected = owner.getSelectedStage() != null;
		addBefore.setEnabled(selected);
		addAfter.setEnabled(selected);
	}
}
