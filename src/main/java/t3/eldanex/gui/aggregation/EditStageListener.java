/*
 * Handler for the Edit item, which the context menu makes its default; it selects the captured
 * stage in the composite by the stage's index.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditStageListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	EditStageListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			menuListener.panel.composite.selectStage(stage.getIndex());
		}
	}
}
