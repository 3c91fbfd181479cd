/*
 * Routes clicks on a Link's anchors: an href with the in-app scheme runs the callback given by
 * TrialPanel, and any other href is passed to the operating system to open.
 */
package t3.common.license.dialog;

import java.net.URI;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

class InternalLinkListener extends SelectionAdapter {
	private final TrialPanel panel;
	private final Runnable callback;

	InternalLinkListener(final TrialPanel panel, final Runnable callback) {
		this.panel = panel;
		this.callback = callback;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			// Links with the "three" scheme are handled in-app, all others open externally
			URI uri = URI.create(event.text);
			if (uri.getScheme().equals("three")) {
				this.callback.run();
			} else {
				Program.launch(event.text);
			}
		} catch (Exception ex) {
			Logger.error(ex, "Unable to execute link.");
		}
	}
}
