/*
 * Handles double-clicks in the resource tree by visiting the clicked node. Folder-like nodes
 * toggle their expansion in the host view. A Mongo connection opens a connection, and a saved item
 * is queued into the window's tabs. A saved query opens its dialog after a feature check.
 */
package app.resourcetree;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.query.SavedQueryDialog;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionSource;
import t3.utils.query.tabs.QueryEntryPoint;
import t3.utils.query.tabs.QueryManagerTab;

class DoubleClickNodeVisitor implements NodeVisitor {

  final ResourceTreeView host;

  DoubleClickNodeVisitor(ResourceTreeView host) {
    this.host = host;
  }

  @Override
  public void visit(LocalResourcesNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(TeamFolderNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(MongoFolderNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(SqlFolderNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(TaskFolderNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(BookmarkFolderNode node) {
    host.toggleExpanded(node);
  }

  @Override
  public void visit(MongoConnectionNode node) {
    if (node.getResource().getMetadata().isFolder()) {
      host.toggleExpanded(node);
    } else {
      // The cast assumes a Mongo connection node carries a ConnectionConfig. A null connection
      // ends the double-click with no action.
      ConnectionConfig mongoConfig = (ConnectionConfig) node.getConnection();

      if (mongoConfig == null) {
        return;
      }

      // The open is logged before connect is called, and the connection source is marked as the
      // user's own resources.
      ActivityLogger.INSTANCE.logOpenedConnectionFromMyConnectionResources();
      host.getAppModel().connect(mongoConfig, true, ConnectionSource.MY_RESOURCES);
    }
  }

  @Override
  public void visit(SqlConnectionNode node) {
    // Only folder SQL connections react; a double-click on a non-folder SQL connection does
    // nothing here.
    if (node.getResource().getMetadata().isFolder()) {
      host.toggleExpanded(node);
    }
  }

  @Override
  public void visit(SavedItemNode node) {
    // Records that report they can't be opened are ignored.
    if (node.getRecord().canOpen()) {
      node.getRecord().addToQueue(AppWindow.getInstance().getTabs());
    }
  }

  @Override
  public void visit(ResourceNode node) {
    if (node.getResource().getMetadata().isFolder()) {
      host.toggleExpanded(node);
    } else {
      // When the saved-queries feature check fails, the method returns before any dialog is built.
      if (!AppInfo.checkFeature(AppWindow.getInstance().getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
        return;
      }

      SavedQueryDialog dialog = new SavedQueryDialog(
          AppWindow.getInstance().getShell(),
          node.getSettings()
      );

      // The dialog's return value is read as a QueryManagerTab ordinal and logged together with
      // the double-click entry point.
      int ordinal = dialog.open();
      ActivityLogger.INSTANCE.logBookmarkApplied(QueryManagerTab.fromOrdinal(ordinal),
          QueryEntryPoint.MY_QUERIES_DOUBLE_CLICK);
    }
  }

}
