/*
 * When the history tab is disposed, cancels its restore job if there is one that has not finished.
 */
package t3.eldanex.gui.history;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class DisposeCleanupListener implements DisposeListener {

  final CollectionHistoryTab tab;

  DisposeCleanupListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetDisposed(DisposeEvent event) {
    /* cancel the running job off the UI thread */
    CompletableFuture.runAsync(() -> {
      if ((tab.restoreJob != null) && !tab.restoreJob.isDone()) {
        tab.restoreJob.cancel();
      }
    });
  }
}
