/*
 * Context-menu handler that has the pipeline composite paste an aggregate query; like copying, it
 * needs no selected stage.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PasteQueryListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;

	PasteQueryListener(StageContextMenuListener menuListener) {
		this.menuListener = menuListener;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		menuListener.panel.composite.pasteQuery();
	}
}
