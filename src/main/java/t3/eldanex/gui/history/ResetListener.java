/*
 * Resets the apply dialog's pager, calling prepareReset and then reset, in that order.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetListener extends SelectionAdapter {

  final ApplyActionDialog dialog;

  ResetListener(ApplyActionDialog h) {
    this.dialog = h;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    dialog.pager.prepareReset();
    dialog.pager.reset();
  }
}
