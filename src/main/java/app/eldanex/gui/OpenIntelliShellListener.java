package app.eldanex.gui;

/**
 * Opens IntelliShell on the selection, in the focused folder.
 */
class OpenIntelliShellListener extends MenuRunListener
{
	OpenIntelliShellListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getConnectionTree().openIntelliShell(owner.documentHost.getFocusedFolder()));
	}
}
