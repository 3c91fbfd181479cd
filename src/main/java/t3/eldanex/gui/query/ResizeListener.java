/*
 * Forwards each resize of the control it is added to into the info panel's resizeContent, so the
 * content keeps the panel's width.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class ResizeListener extends ControlAdapter {
final ObjectInfoPanel owner;

ResizeListener(ObjectInfoPanel objectInfoPanel) {
	owner = objectInfoPanel;
}

public void controlResized(ControlEvent e) {
	owner.resizeContent();
}
}
