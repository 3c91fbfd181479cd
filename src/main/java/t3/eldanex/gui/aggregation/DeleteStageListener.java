/*
 * Context-menu handler that removes the stage captured when the menu opened, but only after the
 * composite's confirmation succeeds, and then clears the tree selection.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DeleteStageListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	DeleteStageListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		// The confirmation prompt is reached only when a stage was captured, so nothing is asked
		// without a selection.
		if (stage != null && menuListener.panel.composite.confirmDeleteStage()) {
			menuListener.panel.composite.removeStage(stage, false);
			// Deselecting afterwards leaves no tree row selected once the stage is gone.
			menuListener.panel.treeViewer.getTree().deselectAll();
		}
	}
}
