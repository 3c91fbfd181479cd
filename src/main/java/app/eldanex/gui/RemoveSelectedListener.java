/*
 * Calls the app window's onTabSelected with the document host's focused tab folder when the item
 * is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveSelectedListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	RemoveSelectedListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.onTabSelected(
			controller.documentHost.getFocusedFolder());
	}
}
