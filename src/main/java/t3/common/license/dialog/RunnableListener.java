/*
 * Runs a given action when the attached control is selected, for buttons on the license panel.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableListener extends SelectionAdapter {
    RunnableListener(LicensePanel owner, Runnable action) {
      this.owner = owner;
      this.action = action;
    }

    final LicensePanel owner;

    final Runnable action;

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The action is run directly, with no null check.
      action.run();
    }

  }
