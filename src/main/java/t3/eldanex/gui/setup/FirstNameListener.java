package t3.eldanex.gui.setup;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Re-checks the OK button on every edit of the first name.
 */
class FirstNameListener implements ModifyListener {
  private final TrialReactivationDialog dialog;

  FirstNameListener(TrialReactivationDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void modifyText(ModifyEvent e) {
    dialog.updateOkState();
  }
}
