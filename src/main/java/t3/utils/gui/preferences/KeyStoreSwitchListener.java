/*
 * Passes a click on the switch button to EncryptionPage, choosing the action from the stored key
 * store type at click time: default encryption leads to setMasterPassword, anything else leads to
 * switchToDefaultEncryption.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.AppSettings;
import t3.utils.crypto.KeyStoreType;

class KeyStoreSwitchListener extends SelectionAdapter
{
  final EncryptionPage owner;

  KeyStoreSwitchListener(EncryptionPage EncryptionPage) { this.owner = EncryptionPage; }

  public void widgetSelected(SelectionEvent e) { if (AppSettings.getInstance().getKeyStoreType() == KeyStoreType.DefaultKeyStore)
    this.owner.setMasterPassword();
    else
    this.owner.switchToDefaultEncryption();
  }

}
