package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the header of the collapsed pipeline output shows the output again.
 */
class OutputHeaderMouseListener extends MouseAdapter {
	final AggregationComposite owner;

	OutputHeaderMouseListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		owner.restorePipelineOutput();
	}
}
