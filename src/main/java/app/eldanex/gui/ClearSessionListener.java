package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting this item calls clearSession on the connection tree and ignores the event.
 */
class ClearSessionListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ClearSessionListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.getConnectionTree().clearSession();
	}
}
