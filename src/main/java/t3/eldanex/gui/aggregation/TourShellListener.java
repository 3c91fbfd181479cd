package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import t3.eldanex.gui.tour.TourOverlay;

/**
 * The feature tour's highlights follow the window: moving or resizing it shows the current step again.
 */
class TourShellListener implements ControlListener {
	final AggregationComposite owner;

	TourShellListener(AggregationComposite owner) {
		this.owner = owner;
	}

	@Override
	public void controlMoved(ControlEvent e) {
		TourOverlay.getInstance().refresh();
	}

	@Override
	public void controlResized(ControlEvent e) {
		TourOverlay.getInstance().refresh();
	}
}
