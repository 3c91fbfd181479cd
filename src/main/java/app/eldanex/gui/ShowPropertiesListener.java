/*
 * Asks the app window to open the tasks tab in the document host's currently focused tab folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowPropertiesListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ShowPropertiesListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.openTasksTab(
			controller.documentHost.getFocusedFolder());
	}
}
