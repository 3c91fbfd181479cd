/*
 * Runs the license panel's account-changed callback when the attached control is selected, and
 * does nothing if no callback is set.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunCallbackListener extends SelectionAdapter {

    RunCallbackListener(LicensePanel owner) {
      this.owner = owner;
    }

    final LicensePanel owner;

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The field is read at selection time, so a callback assigned after this listener was
      // created is still used.
      if (this.owner.onAccountChanged != null) {
        this.owner.onAccountChanged.run();
      }
    }

}
