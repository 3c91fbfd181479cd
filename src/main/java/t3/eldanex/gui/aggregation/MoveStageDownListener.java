/*
 * Context-menu handler that moves the captured stage one place later through the composite; the
 * menu disables it for the last stage, and a null stage is ignored.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MoveStageDownListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	MoveStageDownListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			menuListener.panel.composite.moveStageDown(stage, false);
		}
	}
}
