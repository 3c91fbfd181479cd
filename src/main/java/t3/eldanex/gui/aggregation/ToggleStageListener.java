/*
 * Context-menu handler that switches the captured stage between included and excluded, applying
 * the change through the stage's tab rather than on the stage itself.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleStageListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	ToggleStageListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			// The new state is the inverse of the current one; e.g. an enabled stage gets
			// setEnabled(false) and is excluded.
			menuListener.panel.composite.getTabForStage(stage).setEnabled(!stage.isEnabled());
		}
	}
}
