/*
 * Handles the legacy-shell check item. It asks for confirmation and, if declined, puts the check
 * state back. Otherwise it updates the item through setLegacyShellSelected, locates the shell for
 * the chosen mode and asks the controller to switch to it.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.shell.ShellVersion;
import t3.utils.shell.ToolLocator;

class LegacyShellListener extends SelectionAdapter {

	final IntelliShellPanel panel;
	
	LegacyShellListener(IntelliShellPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		
		// SWT has already flipped a CHECK item when this event fires, so this is the newly
		// requested state.
		boolean legacy = panel.legacyItem.getSelection();
		String shellName = legacy ? "legacy shell" : "mongosh shell";
		if (!MessageDialogs.confirmWithKey(
				panel.getShell(),
				"Use " + shellName,
				"This will use the " + shellName + " in this tab and restart the shell process. "
				+ "Do you want to continue?",
				"intellishell_use_legacy_shell")) {
			// Revert selection state
			panel.legacyItem.setSelection(!legacy);
			return;
		}
		// Also enables the item and sets its tooltip to name the other shell.
		panel.setLegacyShellSelected(legacy);
		ToolLocator shellTarget;
		// A legacy request locates the V50 shell; otherwise the DEFAULT shell is located.
		if (legacy) {
			shellTarget = ToolLocator.locate(ShellVersion.V50);			
		} else {
			shellTarget = ToolLocator.locate(ShellVersion.DEFAULT);			
		}
		panel.controller.switchShell(shellTarget);
	}

}
