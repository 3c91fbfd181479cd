/*
 * Opens the buy page in the default browser from the unlock-features dialog, tagged with campaign,
 * medium and source values.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class BuyLicenseListener extends SelectionAdapter {

    BuyLicenseListener(UnlockFeaturesDialog owner) {
      this.owner = owner;
    }

    final UnlockFeaturesDialog owner;

    @Override
    public void widgetSelected(SelectionEvent event) {
      // The tags are chained onto the BUY link before its URL is built, so the page can tell this
      // entry point apart from others.
      Program.launch(HelpLinks.BUY.campaign("freetrialexpire").medium("dialog").source("inapp").getUrl());
    }

}
