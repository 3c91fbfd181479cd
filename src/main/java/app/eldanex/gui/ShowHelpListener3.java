/*
 * Forwards a menu selection to the app window's copySelectedDatabase; the selection event itself
 * is not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowHelpListener3 extends SelectionAdapter {

	final MainMenuBuilder controller;

	ShowHelpListener3(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.copySelectedDatabase();
	}
}
