/*
 * Clears the IntelliShell panel's output view when the context-menu Clear item is chosen, by
 * calling resetOutput on the panel.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearMenuItemListener extends SelectionAdapter {

	final ClearMenuListener parent;

	ClearMenuItemListener(ClearMenuListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		parent.panel.resetOutput();
	}
}
