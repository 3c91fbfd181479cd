/*
 * Asks the app window to open a collection tab in the document host's currently focused tab
 * folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowDetailsListener2 extends SelectionAdapter {

	final MainMenuBuilder controller;

	ShowDetailsListener2(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.openCollectionTabIn(
			controller.documentHost.getFocusedFolder());
	}
}
