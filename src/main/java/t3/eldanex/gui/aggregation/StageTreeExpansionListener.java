/*
 * Tree listener that copies expand and collapse events into the stage model and then redraws that
 * stage's row.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;

import t3.utils.docking.WidgetUtils;

class StageTreeExpansionListener extends TreeAdapter {
	final AggregationView panel;

	StageTreeExpansionListener(AggregationView panel) {
		this.panel = panel;
	}


	@Override
	public void treeCollapsed(TreeEvent e) {
		// The item's data is cast to Stage, so each row in this tree must carry a Stage.
		var stage = (Stage) e.item.getData();
		stage.setExpanded(false);
		// The update runs only while the item is alive; a null property list refreshes every
		// column, so the hint column hides or reappears for the new state.
		WidgetUtils.runIfAlive(e.item, () -> panel.treeViewer.update(stage, null));
	}


	@Override
	public void treeExpanded(TreeEvent e) {
		var stage = (Stage) e.item.getData();
		stage.setExpanded(true);
		// This mirrors the collapse case, storing the expanded state before the row is redrawn.
		WidgetUtils.runIfAlive(e.item, () -> panel.treeViewer.update(stage, null));
	}
}
