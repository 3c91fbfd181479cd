package app.eldanex.gui;

/**
 * Opens What's New in the focused folder.
 */
class WhatsNewListener extends MenuRunListener
{
	WhatsNewListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openWhatsNewTab(owner.documentHost.getFocusedFolder()));
	}
}
