/*
 * Opens the import wizard through the app window, passing the document host's focused tab folder
 * as the target for the import.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClosePanelListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ClosePanelListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.showImportWizard(
			controller.documentHost.getFocusedFolder());
	}
}
