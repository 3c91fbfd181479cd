package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Creates the view, or updates the view being edited, from the pipeline.
 */
class SaveViewListener extends SelectionAdapter {
	final AggregationComposite owner;

	SaveViewListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.createView();
	}
}
