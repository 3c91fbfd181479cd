package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Paste: pastes what was copied in the connection tree into its selection.
 */
class ClearSessionListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	ClearSessionListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.getConnectionTree().pasteItems();
	}
}
