/*
 * Runs the owner's whole pipeline each time the attached widget is selected, whatever the event
 * says.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the whole pipeline.
 */
class RunPipelineListener extends SelectionAdapter {
	final AggregationComposite owner;

	RunPipelineListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.runFullPipeline();
	}
}
