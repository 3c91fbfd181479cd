/*
 * Context-menu handler that inserts a new stage right after the stage that was selected when the
 * menu opened.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddStageAfterListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	AddStageAfterListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			// Position plus one places the new stage behind the selected one; e.g. a stage at
			// position 3 gets the new stage inserted at 4.
			menuListener.panel.composite.insertStage(stage.getPosition() + 1, true);
		}
	}
}
