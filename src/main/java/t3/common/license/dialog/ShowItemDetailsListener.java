/*
 * Opens the no-license help dialog for an account on the license panel, passing the account's
 * email and the panel's license-changed action for imports.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.account.Account;

class ShowItemDetailsListener extends SelectionAdapter {

    ShowItemDetailsListener(LicensePanel owner, Account item) {
      this.owner = owner;
      this.item = item;
    }

    final LicensePanel owner;

    final Account item;

    @Override
    public void widgetSelected(SelectionEvent e) {
      NoLicenseHelpDialog dlg = new NoLicenseHelpDialog(this.owner.getShell());
      dlg.setAccountName(item.getEmail());
      // The action is read from the panel when the button is pressed, so its current value is
      // passed, which may be null.
      dlg.setImportAction(this.owner.onLicenseChanged);
      dlg.open();
    }

}
