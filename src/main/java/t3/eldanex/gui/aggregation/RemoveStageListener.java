/*
 * Removes the owner's selected stage once the user confirms. With no stage selected, the
 * confirmation is never asked, because the null check comes first.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected stage once the user confirms.
 */
class RemoveStageListener extends SelectionAdapter {
	final AggregationComposite owner;

	RemoveStageListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Stage stage = owner.getSelectedStage();
		if (stage != null && owner.confirmDeleteStage()) {
			owner.removeStage(stage, true);
		}
	}
}
