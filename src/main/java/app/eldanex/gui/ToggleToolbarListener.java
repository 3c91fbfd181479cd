package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting this item calls openSolriNia on the app window and ignores the event.
 */
class ToggleToolbarListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ToggleToolbarListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.openSolriNia();
	}
}
