/*
 * When the default encryption radio changes, gives the key store radio the opposite selection,
 * disables the password fields and refreshes the wizard host.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DefaultEncryptionListener extends SelectionAdapter {
  final EncryptionPage page;

  DefaultEncryptionListener(EncryptionPage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    page.keyStoreButton.setSelection(!page.defaultButton.getSelection());
    page.passwordFields.setEnabled(false);

    page.host.refresh();
  }
}
