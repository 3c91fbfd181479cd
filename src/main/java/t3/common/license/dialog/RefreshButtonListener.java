/*
 * Handles the refresh button on the license panel by disabling it, relabelling it as in progress
 * and then asking the panel to refresh the license status.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class RefreshButtonListener extends SelectionAdapter {

    RefreshButtonListener(LicensePanel owner, Button button) {
      this.owner = owner;
      this.button = button;
    }

    final LicensePanel owner;

    final Button button;

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The disposed check guards only the button updates, so the layout and refresh still run if
      // the button is gone.
      if (!button.isDisposed()) {
        this.button.setEnabled(false);
        this.button.setText("Refreshing...");
      }
      // The panel is laid out again before the refresh so the longer caption fits.
      this.owner.layout(true, true);
      owner.refreshLicenseStatus();
    }

  }
