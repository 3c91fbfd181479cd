/*
 * Opens the licensing options page from a button on the license panel, tagged with campaign,
 * medium, source and content values.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class OpenLicensingOptionsListener extends SelectionAdapter {
    OpenLicensingOptionsListener(LicensePanel owner) {
      this.owner = owner;
    }

    final LicensePanel owner;

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The content tag separates this button from other buy links that share the same campaign.
      Program.launch(
          HelpLinks.BUY.campaign("license-manager").medium("button").source("inapp").content("licensing-options").getUrl());
    }

  }
