/*
 * Forwards a menu selection to the app window's handleDatabaseSelection; the selection event
 * itself is not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NewWindowListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	NewWindowListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.handleDatabaseSelection();
	}
}
