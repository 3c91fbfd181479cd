/*
 * Context-menu handler that inserts a new stage ahead of the stage that was selected when the menu
 * opened.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddStageBeforeListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	AddStageBeforeListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			// Inserting at the stage's own position, not position plus one as the after-handler
			// does, puts the new stage in front of it.
			menuListener.panel.composite.insertStage(stage.getPosition(), true);
		}
	}
}
