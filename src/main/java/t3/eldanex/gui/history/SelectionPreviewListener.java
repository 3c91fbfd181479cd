/*
 * Keeps the page book's current page in step with the history table's selection. Any unfinished
 * restore job is cancelled first. The control on the selected page then decides what happens. An
 * ActionPreviewPanel shows its placeholder, or the documents stored in restoreResults under the
 * selected record's id. A RestoreConflictsTab shows its empty state, or runs a restore for the
 * selected row and reports a DbException in an error dialog.
 */
package t3.eldanex.gui.history;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

import t3.core.db.exceptions.DbException;
import t3.utils.docsview.DocsPreview;
import t3.utils.gui.dialogs.MessageDialogs;

class SelectionPreviewListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  SelectionPreviewListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    IStructuredSelection selection
            = tab.historyViewer.getStructuredSelection();

    // Cancelling before the page is switched stops a job started for the previously selected row
    // from continuing.
    if ((tab.restoreJob != null) && !tab.restoreJob.isDone()) {
      tab.restoreJob.cancel();
      tab.updateButtons();
    }

    if (selection.isEmpty()) { /* clear preview panel */
      Control control = tab.pageBook.getSelection().getControl();
      if (control instanceof ActionPreviewPanel) {
        ActionPreviewPanel ph = (ActionPreviewPanel) control;
        ph.showPlaceholder();
      } else if (control instanceof RestoreConflictsTab) {
        RestoreConflictsTab ph = (RestoreConflictsTab) control;
        ph.showEmptyState();
      }

    } else { /* a new row selected, find its preview record */
      HistoryRow selected = (HistoryRow) selection.getFirstElement();

      Control control = tab.pageBook.getSelection().getControl();

      if (control instanceof ActionPreviewPanel) {
        ActionPreviewPanel h = (ActionPreviewPanel) control;

        // A record with no stored result falls back to a fresh DocsPreview, so the panel shows
        // whatever documents an empty preview returns.
        DocsPreview preview
                = (DocsPreview) tab.restoreResults.getOrDefault(selected.record.getId(), new DocsPreview());
        h.showPreview(preview.getDocuments());

      } else if (control instanceof RestoreConflictsTab) {
        RestoreConflictsTab ph = (RestoreConflictsTab) control;

        try {
          ph.runRestore(selected);
        } catch (DbException ox) {
          MessageDialogs.showError(tab.getShell(), "Operation error", ox);
        }

        // Buttons are updated whether or not runRestore throws, since the catch block does not
        // return.
        tab.updateButtons();
      }
    }
  }
}
