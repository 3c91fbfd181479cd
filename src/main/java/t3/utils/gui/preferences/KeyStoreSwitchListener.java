package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ChildList.AppSettings;
import t3.utils.NamedTreeNode.AnalysisService;

class KeyStoreSwitchListener extends SelectionAdapter
{
  final EncryptionPage owner;

  KeyStoreSwitchListener(EncryptionPage EncryptionPage) { this.owner = EncryptionPage; }

  /**
   * Chooses by the stored key store type, the same test updateKeyStoreState uses for the button
   * text.
   */
  public void widgetSelected(SelectionEvent e) { if (AppSettings.getInstance().getKeyStoreType() == AnalysisService.DefaultKeyStore)
    this.owner.setMasterPassword();
    else
    this.owner.switchToDefaultEncryption();
  }

}
