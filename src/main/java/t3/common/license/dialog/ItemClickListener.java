/*
 * Copies an account's email through the owning license panel when that account's entry is pressed
 * with mouse button 1.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import t3.common.account.Account;

class ItemClickListener extends MouseAdapter {

    ItemClickListener(LicensePanel owner, Account item) {
      this.owner = owner;
      this.item = item;
    }

    final LicensePanel owner;

    final Account item;

    @Override
    public void mouseDown(MouseEvent e) {
      // SWT numbers mouse buttons from 1, so presses with the other buttons are ignored.
      if (e.button == 1) {
        this.owner.copyEmail(item);
      }
    }
}
