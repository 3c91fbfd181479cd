/*
 * Passes the dropped indexes to the window's updateBuckets first, then shows the error only if the
 * task failed, so a partial drop still updates the tree.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.tasks.ui.TaskCallback;

class IndexRefreshTask extends TaskCallback {

  final List droppedIndexes;
  final AppController controller;

  IndexRefreshTask(AppController controller, List droppedIndexes) {
    this.controller = controller;
    this.droppedIndexes = droppedIndexes;
  }

  @Override
  public void run() {
    controller.appWindow.updateBuckets(droppedIndexes);
    // Report the error if dropping an index failed.
    if (hasFailed()) {
      controller.appWindow.showCollectionError(error);
    }
  }
}
