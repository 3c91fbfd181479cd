/*
 * Handles the button that applies a prepared restore. It acts only when the history tab and its
 * content tab are alive, that content tab is selected in the folder, and the restore task is
 * flagged running. It then clears the flag and opens ApplyActionDialog with the task's context.
 * Cancelling re-enables the page book, closes the progress dialog and updates the buttons. OK
 * starts restoreWithMode with the dialog's choices, and the future's outcome goes to the context's
 * onComplete or onFailure.
 */
package t3.eldanex.gui.history;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.Connection3;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;

class ApplyActionListener extends SelectionAdapter {

  final CollectionHistoryTab tab;
  final Connection3 connection;

  ApplyActionListener(CollectionHistoryTab from, Connection3 connection) {
    tab = from;
    this.connection = connection;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {

    if (tab.isDisposed()) {
      return;
    }

    DTabItem controlledTab = tab.getTabItem();

    /* do not proceed if the content tab is closed */
    if (WidgetUtils.isDisposed(controlledTab)) {
      return;
    }

    /* only the active tab opens the restore dialog */
    boolean tabInFocus
            = tab.getFolder().getSelectedTab().getTabControl().equals(controlledTab.getTabControl());

    // The running flag is cleared before the dialog opens, so later selection events do nothing
    // until something marks the task running again.
    if (tabInFocus && tab.restoreTask.isRunning()) {
      tab.restoreTask.setRunning(false);

      /* display restore dialog */
      ApplyActionDialog restoreDialog = new ApplyActionDialog(
              tab.getShell(),
              tab.getDefaultCollectionName(),
              connection,
              tab.restoreTask.getContext().sourceRepository,
              tab.restoreTask.getContext().targetRepository,
              tab.restoreTask.getContext().restoreSession,
              tab.restoreTask.getContext().conflictResult
      );

      if (restoreDialog.open() != Window.OK) {

        tab.pageBook.setEnabled(true);
        tab.progressDialog.close();
        tab.updateButtons();
        return;
      }

      CompletableFuture<?> future
              = tab.restoreTask.restoreWithMode(
                      restoreDialog.getMode(),
                      restoreDialog.getScope(),
                      restoreDialog.getOptions(),
                      restoreDialog.getTarget(),
                      restoreDialog.getFlags()
              );

      // These callbacks run on whichever thread completes the future, not necessarily the UI
      // thread; because exceptionally is chained after thenAccept, a failed restore reaches
      // onFailure wrapped in a CompletionException.
      future.thenAccept(x -> tab.restoreTask.getContext().onComplete.run())
              .exceptionally((Throwable x) -> {
                tab.restoreTask.getContext().onFailure.accept(x);
                return null;
              });
    }
  }
}
