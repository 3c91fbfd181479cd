/*
 * Context-menu handler that has the pipeline composite copy the aggregate query; it holds no stage
 * because copying works without a selection.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyQueryListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;

	CopyQueryListener(StageContextMenuListener menuListener) {
		this.menuListener = menuListener;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		menuListener.panel.composite.copyQuery();
	}
}
