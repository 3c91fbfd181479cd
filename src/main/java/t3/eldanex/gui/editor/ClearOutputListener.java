/*
 * Handles the toolbar's clear button by asking the controller to clear the raw output, rather than
 * resetting the panel's viewer directly.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearOutputListener extends SelectionAdapter {

	final IntelliShellPanel panel;

	ClearOutputListener(IntelliShellPanel owner) {
		this.panel = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.controller.clearRawOutput();
	}
}
