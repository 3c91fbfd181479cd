/*
 * Stores the pin item's new check state in the controller, then runs the panel's pinRefresher so
 * the bound item is refreshed from the controller's isPinNewResults.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

class PinResultsListener extends SelectionAdapter {
	
	final ToolItem pinItem;

	final IntelliShellPanel panel;
	
	PinResultsListener(IntelliShellPanel owner, final ToolItem pinItem) {
		this.panel = owner;
		this.pinItem = pinItem;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		boolean selected = pinItem.getSelection();
		panel.controller.setPinNewResults(selected);
		panel.pinRefresher.run();
	}
}
