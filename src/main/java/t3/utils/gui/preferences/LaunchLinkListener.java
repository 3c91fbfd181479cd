/*
 * Opens a clicked SWT Link target in the system's default program, using the event text, which
 * holds the anchor's href.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class LaunchLinkListener extends SelectionAdapter {

	final UuidEncodingPanel panel;
	
	LaunchLinkListener(UuidEncodingPanel owner) {
		this.panel  = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Program.launch(e.text);
	}
}
