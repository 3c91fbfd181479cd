/*
 * Context-menu handler that selects the captured stage in the composite and then switches that
 * stage's tab to its input view.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowStageInputListener extends SelectionAdapter {
	final StageContextMenuListener menuListener;
	final Stage stage;

	ShowStageInputListener(StageContextMenuListener menuListener, Stage stage) {
		this.menuListener = menuListener;
		this.stage = stage;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (stage != null) {
			menuListener.panel.composite.selectStage(stage.getIndex());
			// Selection comes first, so the stage's tab is brought forward before it switches to
			// the Input kind.
			menuListener.panel.composite.getTabForStage(stage).show(OutputKind.Input);
		}
	}
}
