/*
 * Context-menu handler that duplicates the stage captured when the menu was built, leaving the
 * copying to the pipeline composite; it does nothing without a stage.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DuplicateStageListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	DuplicateStageListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			menuListener.panel.composite.duplicateStage(stage);
		}
	}
}
