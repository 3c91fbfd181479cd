/*
 * Restarts the shell process through the controller, but only after the user confirms a warning
 * dialog. Declining leaves the shell as it is.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class RestartShellListener extends SelectionAdapter {

	final IntelliShellPanel panel;

	RestartShellListener(IntelliShellPanel owner) {
		this.panel = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (MessageDialogs.confirmWithKey(
				panel.getShell(),
				"Restart Mongo Shell Warning",
				"This will restart the underlying mongo shell process. Do you want to continue?",
				"intellishell_restart_mongo_shell")) {
			panel.controller.restartShell();
		}
	}
}
