/*
 * Mouse listener on the stage tree: a double-click on a row that resolves to a stage selects that
 * stage in the composite.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

class StageDoubleClickListener extends MouseAdapter {
	final AggregationView panel;

	StageDoubleClickListener(AggregationView panel) {
		this.panel = panel;
	}


	@Override
	public void mouseDoubleClick(MouseEvent e) {
		var cell = panel.treeViewer.getCell(new Point(e.x, e.y));
		// A click outside any cell gives no element, so null is passed to findStage.
		var o = cell != null ? cell.getElement() : null;
		var stage = panel.findStage(o);
		if (stage != null) {
			// One less than the position is passed, e.g. a stage at position 2 is selected as 1.
			panel.composite.selectStage(stage.getPosition() - 1);
		}
	}
}
