package app.eldanex.gui;

/**
 * Opens IntelliShell on the selected node in the focused tab folder.
 */
class IntelliShellListener extends MenuRunListener
{
	IntelliShellListener(ConnectionTree owner)
	{
		super(() -> owner.openIntelliShell(owner.appWindow.getTabs().getFocusedFolder()));
	}
}
