/*
 * Marks the EULA as not accepted when the disagree radio becomes selected, and ignores the event
 * SWT sends when that radio is deselected.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisagreeListener extends SelectionAdapter {
  final EulaPage page;

  DisagreeListener(EulaPage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (page.disagreeButton.getSelection()) {
      page.setAccepted(false);
    }
  }
}
