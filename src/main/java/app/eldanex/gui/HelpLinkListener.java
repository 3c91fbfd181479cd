package app.eldanex.gui;

import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

/**
 * Opens a help page in the browser.
 */
class HelpLinkListener extends MenuRunListener
{
	HelpLinkListener(MainMenuBuilder owner, HelpLinks link)
	{
		super(() -> Program.launch(link.getUrl()));
	}
}
