/*
 * Forwards a menu selection to the connection tree's copyDatabases; the selection event itself is
 * not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UndoListener extends SelectionAdapter {

	final MainMenuBuilder controller;

	UndoListener(MainMenuBuilder controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.appWindow.getConnectionTree().copyDatabases();
	}
}
