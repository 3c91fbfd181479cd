/*
 * Clears the outcome of the selected history action: it cancels any unfinished restore job, resets
 * the first selected row to NOT_DEFINED, empties the scan panel, then updates the buttons and
 * refreshes the view.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.ViewRefresher;

class ClearStatusListener extends SelectionAdapter {

  final ViewRefresher refresher;
  final CollectionHistoryTab tab;

  ClearStatusListener(CollectionHistoryTab from, ViewRefresher refresher) {
    this.tab = from;
    this.refresher = refresher;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {

    if ((tab.restoreJob != null) && !tab.restoreJob.isDone()) {
      tab.restoreJob.cancel();
    }

    // A row must be selected: on an empty selection getFirstElement returns null, and the status
    // assignment below throws a NullPointerException.
    HistoryRow row
            = (HistoryRow) tab.historyViewer.getStructuredSelection().getFirstElement();
    row.status = ActionStatus.NOT_DEFINED;

    tab.scanPanel.showEmptyState();
    tab.updateButtons();
    refresher.refresh();
  }
}
