/*
 * Forwards a menu selection to the app window's handleCollectionSelection; the selection event
 * itself is not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowPreferencesListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ShowPreferencesListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.handleCollectionSelection();
	}
}
