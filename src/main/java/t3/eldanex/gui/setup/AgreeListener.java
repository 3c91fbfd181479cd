/*
 * Marks the EULA as accepted when the agree radio becomes selected, and ignores the event SWT also
 * sends when the radio is deselected.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AgreeListener extends SelectionAdapter {
  final EulaPage page;

  AgreeListener(EulaPage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (page.agreeButton.getSelection()) {
      page.setAccepted(true);
    }
  }
}
