/*
 * Passes a click on the change-password button to the owning EncryptionPage, which asks for a new
 * master password and re-keys stored data.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ChangePasswordListener extends SelectionAdapter
{
  final EncryptionPage owner;

  ChangePasswordListener(EncryptionPage EncryptionPage) { this.owner = EncryptionPage; }

  public void widgetSelected(SelectionEvent e) { this.owner.setMasterPassword();; }

}
