/*
 * Calls updateOkState on the trial reactivation dialog after every edit of the last name field,
 * keeping the OK button's enablement current.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class LastNameListener implements ModifyListener {
  private final TrialReactivationDialog dialog;

  LastNameListener(TrialReactivationDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void modifyText(ModifyEvent e) {
    dialog.updateOkState();
  }
}
