package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the history of aggregation queries that were run.
 */
class QueryHistoryListener extends SelectionAdapter {
	final AggregationComposite owner;

	QueryHistoryListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.openQueryHistory();
	}
}
