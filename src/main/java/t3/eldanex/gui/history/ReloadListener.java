/*
 * Reloads the apply dialog's pager, calling prepareReload and then reload, in that order.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadListener extends SelectionAdapter {

  final ApplyActionDialog dialog;

  ReloadListener(ApplyActionDialog h) {
    this.dialog = h;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    dialog.pager.prepareReload();
    dialog.pager.reload();
  }
}
