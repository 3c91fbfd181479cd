/*
 * Refreshes the apply dialog's pager, calling prepareRefresh and then refresh, in that order.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {

  final ApplyActionDialog dialog;

  RefreshListener(ApplyActionDialog h) {
    this.dialog = h;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    dialog.pager.prepareRefresh();
    dialog.pager.refresh();
  }
}
