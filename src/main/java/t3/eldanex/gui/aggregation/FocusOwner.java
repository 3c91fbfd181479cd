package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.TabLevel;

/**
 * A control of the inner tabs got the focus, so tab traversal moves between the inner tabs.
 */
class FocusOwner extends FocusAdapter {
	final AggregationComposite owner;

	FocusOwner(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.tabLevel = TabLevel.STAGES;
	}
}
