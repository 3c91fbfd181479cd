/*
 * Forwards a menu selection to the app window's deleteItem; the selection event itself is not
 * read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseWindowListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	CloseWindowListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.deleteItem();
	}
}
