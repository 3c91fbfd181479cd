/*
 * Forwards a menu selection to the connection tree's copyDatabaseCollections, fetched from the app
 * window on each selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RedoListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	RedoListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.getConnectionTree().copyDatabaseCollections();
	}
}
