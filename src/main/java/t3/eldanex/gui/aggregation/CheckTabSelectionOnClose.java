package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Keeps the stage buttons in step with the selected tab, and selects the Pipeline tab when a
 * closed tab leaves no selection.
 */
class CheckTabSelectionOnClose extends SelectionAdapter {
	final AggregationComposite owner;

	CheckTabSelectionOnClose(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (owner.tabFolder.getSelection() == null && owner.tabFolder.getItemCount() > 0) {
			owner.tabFolder.setSelection(owner.pipelineTab);
		}
		owner.updateStageButtons();
	}
}
