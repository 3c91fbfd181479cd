/*
 * Sets the import settings page to no edition when the "Don't import" radio becomes selected. The
 * deselection event is ignored because the button's state is checked first.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class NoImportListener extends SelectionAdapter {
  final ImportSettingsPage page;
  final Button button;

  NoImportListener(ImportSettingsPage page, Button button) {
    this.page = page;
    this.button = button;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (button.getSelection()) {
      page.setEdition(null);
    }
  }
}
