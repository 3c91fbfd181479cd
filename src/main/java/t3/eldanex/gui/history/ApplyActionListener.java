package t3.eldanex.gui.history;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.Connection3;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;

/**
 * Opens the restore dialog for a pending restore task, then starts the restore with the options
 * the user chose.
 */
class ApplyActionListener extends SelectionAdapter {

  final CollectionHistoryTab tab;
  final Connection3 connection;

  ApplyActionListener(CollectionHistoryTab from, Connection3 connection) {
    tab = from;
    this.connection = connection;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {

    // Does nothing once the history tab itself is disposed.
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

    // The active flag is cleared before the dialog opens, so a later event cannot open a second
    // dialog for the same task.
    if (tabInFocus && tab.restoreTask.isActive()) {
      tab.restoreTask.setActive(false);

      /* display restore dialog */
      ApplyActionDialog restoreDialog = new ApplyActionDialog(
              tab.getShell(),
              tab.getDefaultCollectionName(),
              connection,
              tab.restoreTask.getSettings().orderByUsed,
              tab.restoreTask.getSettings().descOrder,
              tab.restoreTask.getSettings().sortIfVersion,
              tab.restoreTask.getSettings().writeConcern
      );

      // On cancel, the page book is enabled again, the progress dialog is reset and the buttons
      // are updated. No restore runs.
      if (restoreDialog.open() != Window.OK) {

        tab.pageBook.setEnabled(true);
        tab.progressDialog.reset();
        tab.updateButtons();
        return;
      }

      // The restore runs asynchronously and this handler returns at once. The outcome goes to the
      // settings' onSuccess or onError.
      CompletableFuture<Void> future
              = tab.restoreTask.restore(
                      restoreDialog.getCollection(),
                      restoreDialog.getApplyMode(),
                      restoreDialog.getDocumentFilter(),
                      restoreDialog.getSortItems(),
                      restoreDialog.getWriteConcern()
              );

      // exceptionally returns null, so after onError runs the chain completes normally.
      future.thenAccept(x -> tab.restoreTask.getSettings().onSuccess.run())
              .exceptionally((Throwable x) -> {
                tab.restoreTask.getSettings().onError.accept(x);
                return null;
              });
    }
  }
}
