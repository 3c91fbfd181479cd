/*
 * Context-menu handler that adds a new stage through the pipeline composite; it needs no selected
 * stage, so its menu item is always enabled.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddStageListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;

	AddStageListener(StageContextMenuListener menuListener) {
		this.menuListener = menuListener;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		menuListener.panel.composite.addStage(true);
	}
}
