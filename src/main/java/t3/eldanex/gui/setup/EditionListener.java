/*
 * Moves the import settings page to the edition tied to one radio button. SWT also sends a
 * selection event when a radio is deselected, so only the button that ends up selected updates the
 * page through setEdition.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.Edition;

class EditionListener extends SelectionAdapter {
  final ImportSettingsPage page;
  final Button button;
  final Edition edition;

  EditionListener(ImportSettingsPage page, Button button, Edition edition) {
    this.page = page;
    this.button = button;
    this.edition = edition;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (button.getSelection()) {
      page.setEdition(edition);
    }
  }
}
