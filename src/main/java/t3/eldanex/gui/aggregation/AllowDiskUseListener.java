package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Takes the Allow disk use option into the commands; results so far become out of date.
 */
class AllowDiskUseListener extends SelectionAdapter {
	final AggregationComposite owner;

	AllowDiskUseListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.allowDiskUse = owner.allowDiskUseButton.getSelection();
		owner.setDirty(true);
		owner.updateStageTabs(0, true);
		owner.refreshQueryCode();
	}
}
