/*
 * Opens the buy page from the switch-to-free dialog, with a campaign tag different from the
 * unlock-features buy button.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class DisableTrialBuyListener extends SelectionAdapter {

	DisableTrialBuyListener(SwitchToFreeDialog dialog) {
		this.dialog = dialog;
	}

	final SwitchToFreeDialog dialog;

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The link is tagged with campaign, medium and source before its URL is built and passed
		// to the default handler.
		Program.launch(
				HelpLinks.BUY.campaign("freedisabletrial").medium("dialog").source("inapp").getUrl());
	}
}
