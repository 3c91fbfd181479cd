/*
 * Asks the owner to restore its collapsed pipeline output each time the attached widget is
 * selected.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the collapsed pipeline output again.
 */
class ShowOutputListener extends SelectionAdapter {
	final AggregationComposite owner;

	ShowOutputListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.restorePipelineOutput();
	}
}
