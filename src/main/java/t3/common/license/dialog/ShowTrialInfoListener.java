/*
 * Opens a login-code dialog for the given connection, parented to the license panel's shell, when
 * the attached control is selected.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.account.ConnectionInfo;

class ShowTrialInfoListener extends SelectionAdapter {

  ShowTrialInfoListener(LicensePanel owner, ConnectionInfo connection) {
    this.owner = owner;
    this.connection = connection;
  }

  final LicensePanel owner;

  final ConnectionInfo connection;

  @Override
  public void widgetSelected(SelectionEvent e) {
    // The dialog is opened and its result is not used.
    new LoginCodeDialog(this.owner.getShell(), connection).open();
  }
}
