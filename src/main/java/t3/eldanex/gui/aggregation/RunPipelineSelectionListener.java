/*
 * Context-menu handler that runs the entire pipeline through the composite; it needs no selected
 * stage, so its menu item is always enabled.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunPipelineSelectionListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;

	RunPipelineSelectionListener(StageContextMenuListener menuListener) {
		this.menuListener = menuListener;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		menuListener.panel.composite.runFullPipeline();
	}
}
