/*
 * When the key store radio changes, clears the default radio to match, enables and focuses the
 * password fields, then refreshes the wizard host.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class KeyStoreListener extends SelectionAdapter {
  final EncryptionPage page;

  KeyStoreListener(EncryptionPage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    page.defaultButton.setSelection(!page.keyStoreButton.getSelection());
    page.passwordFields.setEnabled(true);
    page.passwordFields.setFocus();

    page.host.refresh();
  }
}
