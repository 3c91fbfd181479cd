/*
 * Opens the edition comparison page from the unlock-features dialog, tagging the link with the
 * same campaign, medium and source values as the buy button.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class CompareEditionsListener extends SelectionAdapter {

    CompareEditionsListener(UnlockFeaturesDialog owner) {
      this.owner = owner;
    }

    final UnlockFeaturesDialog owner;

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The URL is built only after all three tags are applied, and is then handed to the
        // system's default handler.
        Program.launch(HelpLinks.PRODUCT_COMPARISON.campaign("freetrialexpire").medium("dialog").source("inapp").getUrl());
    }

}
