package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.TabLevel;

/**
 * A control of the inner tabs was used, so tab traversal moves between the inner tabs.
 */
class FocusOwnerAlt extends SelectionAdapter {
	final AggregationComposite owner;

	FocusOwnerAlt(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.tabLevel = TabLevel.STAGES;
	}
}
