/*
 * Forwards a menu selection to the app window's reloadSelection; the selection event itself is not
 * read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExitAppListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ExitAppListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.reloadSelection();
	}
}
