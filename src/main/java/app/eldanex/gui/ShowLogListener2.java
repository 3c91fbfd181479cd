/*
 * Forwards a menu selection to the app window's onCollectionAction; the selection event itself is
 * not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowLogListener2 extends SelectionAdapter {

	final MainMenuBuilder controller;

	ShowLogListener2(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.onCollectionAction();
	}
}
