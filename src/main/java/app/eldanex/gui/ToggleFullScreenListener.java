/*
 * Toggles full screen on the shell that holds the document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.WidgetUtils;

class ToggleFullScreenListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ToggleFullScreenListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		Shell shell = controller.documentHost.getShell();
		if (!WidgetUtils.isDisposed(shell)) {
			// Reads the current state and sets its opposite, so each selection flips between full
			// screen and normal, and a disposed shell is left alone.
			shell.setFullScreen(!shell.getFullScreen());
		}
	}
}
