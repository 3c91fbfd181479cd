/*
 * Handles the reload button: it disables the button, then asks the tab to reinitialize. A
 * TimeoutException or DbException is shown as a warning that the history cleaner is busy with the
 * database. This listener does not re-enable the button on either path.
 */
package t3.eldanex.gui.history;

import java.util.concurrent.TimeoutException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.core.db.exceptions.DbException;
import t3.utils.gui.dialogs.MessageDialogs;

class OpenHistoryTabListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  OpenHistoryTabListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {

    tab.reloadButton.setEnabled(false);

    try {
      tab.reinitialize();
    } catch (TimeoutException | DbException ox) {
      String text = "We can not open Collection History tab for this "
              + "collection at the moment, since Collection History Cleaner "
              + "is busy with this database, please try to open it in a few "
              + "moments.";
      MessageDialogs.showWarning(tab.getShell(), "Collection History tab", text);
    }
  }
}
