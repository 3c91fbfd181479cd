package t3.eldanex.gui;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;
import t3.eldanex.gui.editor.CollectionTabMode;
import t3.eldanex.gui.functions.ItemPanel;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.index.IndexChangeNotifier;
import t3.eldanex.gui.index.IndexEventType;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.users.RoleManagerView;
import t3.eldanex.gui.users.UserManagerView;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.auth.model.RoleRecord;
import t3.utils.auth.model.UserRecord;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.Connection3;
import app.utils.connman.ViewDefinition;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.events.WorkspaceEventListener;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexSpec;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.settings.AppSettings;
import t3.utils.settings.DefaultView;
import t3.utils.analytics.ActivityLogger;

/**
 * Listens for workspace changes and mirrors each one into the open editor tabs and the connection
 * tree. Every public handler first checks parentShell, so a closed window ignores late events
 * instead of touching disposed widgets.
 */
public final class AppWindow implements WorkspaceEventListener {
  final Shell parentShell;
  private PrimaryTabComposite tabHost;
  Sidebar navigator;
  private boolean busy;

  /**
   * Called after an index of a collection changed. The collection is synced first so the later
   * tree refresh and label update read its new state.
   */
  public void onDocumentUpdated(final IndexNode node) {
    if (parentShell.isDisposed()) return;
    final CollectionNode collection = node.getParentFolder()
        .getCollection();
    collection.syncHidden(node);
    final ConnectionTree tree = navigator.getConnectionTree();
    // The index tab, if one is open for this connection, database and collection, is reloaded so
    // it matches the tree.
    final Pair indexTab = this.findIndexTab(node.getConnection(), node.getDatabaseName(), node.getCollectionName());
    if (null != indexTab) {
      ((IndexManagerView) indexTab.getSecond()).reload(null);
    }
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(collection.getDatabase(), true);
    treeViewerView.update(collection, null);
    // Index changes are also pushed to the paired collection. When the flag is set, the
    // "system.buckets." collection of the same name is reloaded. In the opposite direction,
    // "system.buckets.weather" reloads "weather". Both paths notify index listeners, but a plain
    // collection does not.
    if (collection.getFlag()) {
      tree.reloadNode(collection.getDatabase()
          .getViewNode("system.buckets." + collection.getName()));
      IndexChangeNotifier.getInstance()
          .fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
    } else if (collection.getName()
        .startsWith("system.buckets.")) {
      tree.reloadNode(collection.getDatabase()
          .findCollection(collection.getName()
              .replace("system.buckets.", "")));
      IndexChangeNotifier.getInstance()
          .fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
    }
  }

  /**
   * Matches on connection config equality and database name only; the collection is not compared.
   * An editor with no connection never matches.
   */
  private boolean isSameCollection(final ConnectionBoundEditor view,
                                   final Connection3 c,
                                   final String database) {
    return view.getConnection() != null && c.getConfig()
        .equals(view.getConnection()
            .getConfig()) && database.equals(view.getDatabaseName());
  }

  /**
   * Yields the tab controls of every live tab manager. Null and disposed managers are skipped so
   * callers can cast and call freely.
   */
  private Stream streamBoundModels() {
    return TabManager.getAllManagers()
        .stream()
        .filter(m -> m != null && !m.isDisposed())
        .flatMap(mg -> Arrays.stream(mg.getAllTabs())
            .map(DTabItem::getTabControl));
  }

  /**
   * The cast to ConnectionBoundEditor requires every clazz passed here to implement it; any other
   * type throws ClassCastException when the stream is consumed.
   */
  private <T> Stream<T> streamEditorsFor(final Class<T> clazz,
                                         final Connection3 c,
                                         final String database) {
    return this.streamBoundModels()
        .filter(clazz::isInstance)
        .map(clazz::cast)
        .filter(cpe -> this.isSameCollection((ConnectionBoundEditor) cpe, c, database));
  }

  /**
   * Open editors are told about the new name before the tree is touched, so they update even when
   * the database node is not in the tree. A null or empty name does nothing.
   */
  public void addField(final Connection3 connection,
                       final String database,
                       final String fieldName) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(fieldName)) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.addFunction(fieldName));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) return;
    final FunctionsFolder funcNode = databaseNode.getFunctionsFolder();
    // A name already in the folder is not added twice, which makes repeated events harmless.
    if (funcNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(fieldName)))
      return;
    // The item gets the folder as its parent; the folder refresh that follows makes the viewer
    // read its children again.
    final FunctionItem functionItem = new FunctionItem(fieldName, funcNode);
    tree.getTreeViewer()
        .refresh(funcNode);
  }

  public void renameField(final Connection3 connection,
                          final String database,
                          final String oldName,
                          final String newName) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.renameFunction(oldName, newName));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    // If the old name is not in the tree, the new name is added instead, so a rename never leaves
    // the tree missing the item.
    final FunctionItem child =
        (FunctionItem) databaseNode.getFunctionsFolder()
            .findItem(oldName);
    if (child != null) {
      child.setName(newName);
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final FunctionItem functionItem =
          new FunctionItem(newName, databaseNode.getFunctionsFolder());
      tree.getTreeViewer()
          .refresh(databaseNode.getFunctionsFolder());
    }
  }

  public void removeFields(final Connection3 connection,
                           final String database,
                           final List<String> fields) {
    // An empty list returns early; a null list throws here.
    if (parentShell.isDisposed() || fields.isEmpty()) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.removeFunctions(fields));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final FunctionsFolder funcNode = databaseNode.getFunctionsFolder();
    // Names with no matching item are dropped. The folder is refreshed only when something was
    // removed.
    final List fNodes = fields.stream()
        .map(funcNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!fNodes.isEmpty()) {
      // The list is raw, so this cast is unchecked; it holds only because this folder's findItem
      // returns FunctionItem instances.
      fNodes.forEach((Consumer<FunctionItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(funcNode);
    }
  }

  public void addIndex(final Connection3 connection,
                       final String database,
                       final UserRecord index) {
    if (parentShell.isDisposed() || index == null) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.addUser(index));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    // Same flow as addField, applied to user records, the users folder and UserManagerView tabs.
    // Duplicates are detected by name.
    final UsersNode indexNode = databaseNode.getUsersFolder();
    if (indexNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(index.getName())))
      return;
    final UserItem indexItem = new UserItem(index, indexNode);
    tree.getTreeViewer()
        .refresh(indexNode);
  }

  public void updateIndex(final Connection3 connection,
                          final String database,
                          final String oldName,
                          final UserRecord newIndex) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(oldName) || newIndex == null) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.updateUser(oldName, newIndex));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final UsersNode indexNode = databaseNode.getUsersFolder();
    // Lookup uses oldName, so a renamed user is found. Its record is overwritten in place and its
    // label rebuilt before the refresh, because the viewer shows the label.
    final UserItem child = (UserItem) indexNode.findItem(oldName);
    if (child != null) {
      child.getUser()
          .copyFrom(newIndex);
      child.updateLabel();
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final UserItem indexItem = new UserItem(newIndex, indexNode);
      tree.getTreeViewer()
          .refresh(indexNode);
    }
  }

  public void removeIndexes(final Connection3 connection,
                            final String database,
                            final List<String> indexes) {
    if (parentShell.isDisposed() || indexes.isEmpty()) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.removeUsers(indexes));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final UsersNode indexNode = databaseNode.getUsersFolder();
    final List indexItems = indexes.stream()
        .map(indexNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!indexItems.isEmpty()) {
      indexItems.forEach((Consumer<UserItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(indexNode);
    }
  }

  public void addDocument(final Connection3 connection,
                          final String database,
                          final RoleRecord profile) {
    if (parentShell.isDisposed() || profile == null) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.addRole(profile));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    if (userNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(profile.getName())))
      return;
    final RoleItem userItem = new RoleItem(profile, userNode);
    tree.getTreeViewer()
        .refresh(userNode);
  }

  public void updateDocument(final Connection3 connection,
                             final String database,
                             final RoleRecord profile) {
    if (parentShell.isDisposed() || profile == null) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.updateRole(profile));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    // Lookup uses the new record's name. A role whose name changed is therefore not found, and a
    // second item is added beside the old one.
    final RoleItem child = (RoleItem) userNode.findItem(profile.getName());
    if (child != null) {
      child.setRole(profile);
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final RoleItem userItem = new RoleItem(profile, userNode);
      tree.getTreeViewer()
          .refresh(userNode);
    }
  }

  public void removeDocuments(final Connection3 connection,
                              final String database,
                              final List<String> names) {
    if (parentShell.isDisposed() || names.isEmpty()) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.removeRoles(names));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getDisplayName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    final List userItems = names.stream()
        .map(userNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!userItems.isEmpty()) {
      userItems.forEach((Consumer<RoleItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(userNode);
    }
  }

  /**
   * Refreshes every CollectionTab2 in all live tab managers; other tab types are left alone.
   */
  private void refreshEditors() {
    for (final TabManager manager : TabManager.getAllManagers()) {
      if (manager == null || manager.isDisposed()) continue;
      for (final DTabItem tab : manager.getAllTabs()) {
        final TabContent tabControl = tab.getTabControl();
        if (!(tabControl instanceof CollectionTab2)) continue;
        ((CollectionTab2) tabControl).refresh();
      }
    }
  }

  /**
   * Returns without renaming if the node has no database, connection node, connection or config.
   */
  public void renameNode(final NamedItem node,
                         final String newName) {
    if (parentShell.isDisposed()) return;
    final t3.utils.opentree.DatabaseNode database = node.getDatabase();
    if (database == null) {
      return;
    }
    final String databaseName = database.getName();
    final ConnectionNode host = database.getConnectionNode();
    if (host == null) {
      return;
    }
    final Connection3 connection = host.getConnection();
    if (connection == null || connection.getConfig() == null) {
      return;
    }
    // Only collections are renamed on the server connection; other node types change only in the
    // tree. The old name is read before setName replaces it.
    if (node instanceof CollectionNode) {
      final String collectionName = node.getName();
      connection.renameCollection(database.getName(), collectionName, newName);
    }
    node.setName(newName);
    final ConnectionTree tree = navigator.getConnectionTree();
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(node, true);
    treeViewerView.update(node, null);
  }

  public void showCollectionError(final Throwable ex) {
    if (parentShell.isDisposed()) return;
    MessageDialogs.showError(parentShell, "Collection operation failed", ex);
  }

  /**
   * Tree nodes are added only if the database's collections are already loaded. The tab opens in
   * either case.
   */
  public void onCollectionCreated(final t3.utils.opentree.DatabaseNode databaseNode,
                                  final String collectionName,
                                  final Boolean isCapped,
                                  final List<IndexSpec> indexes) {
    if (parentShell.isDisposed()) return;

    final CollectionNode collectionNode;
    if (databaseNode.isLoaded()) {
      collectionNode = new CollectionNode(collectionName, isCapped, databaseNode.getCollectionsFolder());
      // Each index node is attached to the new collection's children. indexes must be non-null on
      // this path.
      indexes.forEach(index -> {
        final IndexNode indexNode = new IndexNode(index, collectionNode.getChildren());
      });
      final Connection3 connection = databaseNode.getConnection();
      final ConnectionTree tree = navigator.getConnectionTree();
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.selectNode(collectionNode, true);
      // The connection's record is updated after the tree selects the new node.
      if (connection != null) {
        connection.addCollection(databaseNode.getName(), collectionName, isCapped, indexes);
      }
      // isCapped is unboxed here, so it must not be null.
      if (isCapped) {
        tree.reloadCollections(databaseNode);
      }
    } else {
      collectionNode = null;
    }
    if (AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
      this.openCollectionTab(databaseNode.getConnection(), databaseNode.getName(), collectionName);
    } else {
      this.openCollectionTabInFolder(this.getTabs()
              .getFocusedFolder(),
          databaseNode.getConnection(),
          databaseNode.getName(),
          CollectionTabMode.COLLECTION_FIND,
          collectionName,
          null,
          (collectionNode == null) ?
              databaseNode::getColor
              : collectionNode::getColor,
          tab -> {},
          ex -> {},
          null,
          null
      );
    }
  }

  public void onViewAdded(final TabManager folder,
                          final Connection3 connection,
                          final String database,
                          final ViewDefinition view,
                          final boolean openTab) {
    if (parentShell.isDisposed()) return;

    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      return;
    }
    // A view node is added and registered only when the views folder is loaded. reloadViews runs
    // in every case.
    if (databaseNode.getViewsFolder().isLoaded()) {
      final ViewSource vsNode = new ViewSource(view, databaseNode.getViewsFolder());
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.selectNode(vsNode, true);
      if (connection != null) {
        connection.addView(databaseNode.getName(), view);
      }
    }
    tree.reloadViews(connection, database);
    if (openTab) {
      this.openViewTab(folder, connection, database, view);
    }
  }

  public void onViewUpdated(final TabManager folder,
                            final Connection3 connection,
                            final String database,
                            final ViewDefinition view,
                            final boolean openTab) {
    if (parentShell.isDisposed()) return;

    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      return;
    }
    // Receives true when the views had to be loaded first; each folder is then refreshed, unless
    // the tree widget is already disposed.
    final Consumer<Boolean> resultHandler = nodeLoaded -> {
      if (nodeLoaded) {
        databaseNode.forEachFolder(connectionHost -> {
          if (!WidgetUtils.isDisposed(tree.getTreeViewer()
              .getTree())) {
            tree.getTreeViewer()
                .refresh(connectionHost, true);
          }
        });
      }

      final ViewSource oldVsNode = databaseNode.findView(view.name);
      // A view missing from the tree ends the update. No connection change is made and no tab
      // opens.
      if (oldVsNode == null) {
        return;
      }
      oldVsNode.remove();

      // The connection's copy is replaced by removing and re-adding it under the same name. The
      // tree node is rebuilt the same way.
      connection.removeView(database, view.name);
      connection.addView(database, view);
      final ViewSource vsNode = new ViewSource(view, databaseNode.getViewsFolder());

      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);

      if (openTab) {
        this.openViewTab(folder, connection, database, view);
      }
    };
    // Shows a fixed message; the exception's details are not displayed.
    final Consumer<Throwable> errorHandler = ex -> {
      MessageDialogs.showError(
          this.getShell(),
          "Update Operation Failed",
          "Failed to retrieve the view"
      );
    };
    // Loaded views are updated right away. Otherwise the update waits for the asynchronous
    // loadViews callback, which passes null on success.
    if (databaseNode.getViewsFolder().isLoaded()) {
      resultHandler.accept(false);
    } else {
      connection.loadViews(database, ex -> {
        if (ex != null) {
          errorHandler.accept(ex);
        } else {
          resultHandler.accept(true);
        }
      });
    }
  }

  public void onGridFsCreated(final t3.utils.opentree.DatabaseNode databaseNode,
                              final String bucketName) {
    if (parentShell.isDisposed()) return;

    if (databaseNode.getBucketsFolder().isLoaded()) {
      final Connection3 connection = databaseNode.getConnection();
      connection.addGridFsBucket(databaseNode.getName(), bucketName);
      // A bucket shows up as two collections plus a bucket node. For example, bucket "fs" adds
      // "fs.chunks" and "fs.files".
      final CollectionNode chunks =
          new CollectionNode(bucketName + ".chunks", databaseNode.getCollectionsFolder());
      final CollectionNode files =
          new CollectionNode(bucketName + ".files", databaseNode.getCollectionsFolder());
      final GridFsBucketNode gridNode = new GridFsBucketNode(bucketName, databaseNode.getBucketsFolder());

      final ConnectionTree tree = this.navigator.getConnectionTree();
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.selectNode(gridNode, true);
    }
    // The tab depends only on the feature flag, not on whether the tree was updated.
    if (AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
      this.openGridFsTab(databaseNode.getConnection(), databaseNode.getName(), bucketName);
    }
  }

  /**
   * The database is registered on the connection before its node is added, then the connection
   * node is refreshed.
   */
  public void onDatabaseCreated(final ConnectionNode connectionNode,
                                final String databaseName) {
    if (parentShell.isDisposed()) return;
    if (connectionNode.getConnection() != null) {
      connectionNode.getConnection().addDatabase(databaseName);
    }
    final t3.utils.opentree.DatabaseNode databaseNode = new t3.utils.opentree.DatabaseNode(databaseName, connectionNode);

    final ConnectionTree tree = this.navigator.getConnectionTree();
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(connectionNode, true);
    treeViewerView.update(connectionNode, null);
  }

  public void showAddDatabaseError(final Throwable error) {
    if (this.parentShell.isDisposed()) return;
    MessageDialogs.showError(this.parentShell, "Failed to add database", error);
  }

  /**
   * Removes the given databases. Tabs of type CollectionTab2 and CollectionHistoryTab bound to the
   * same config and database name are closed before the database leaves the connection and the
   * tree.
   */
  public void refreshDatabases(final List<t3.utils.opentree.DatabaseNode> databaseNodes) {
    if (parentShell.isDisposed()) return;
    final Set<ConnectionNode> connectionNodes = new HashSet<ConnectionNode>();
    for (final t3.utils.opentree.DatabaseNode databaseNode : databaseNodes) {
      final ConnectionNode connectionNode = databaseNode.getConnectionNode();
      if (connectionNode == null) {
        return;
      }
      final Connection3 connection = connectionNode.getConnection();
      if (connection == null || connection.getConfig() == null) {
        return;
      }
      final ConnectionConfig conConfig = connection.getConfig();
      for (final TabManager manager : TabManager.getAllManagers()) {
        if (manager == null || manager.isDisposed()) continue;
        for (final DTabItem tab : manager.getAllTabs()) {
          final TabContent tabControl = tab.getTabControl();
          if (tabControl instanceof CollectionTab2) {
            final CollectionTab2 collTab = (CollectionTab2) tabControl;
            if (collTab.getConnection() != null && conConfig.equals(collTab.getConnection()
                .getConfig()) && databaseNode.getName()
                .equals(collTab.getDatabaseName())) {
              tab.dispose();
            }
          }
          if (tabControl instanceof CollectionHistoryTab) {
            final CollectionHistoryTab collTab2 = (CollectionHistoryTab) tabControl;
            if (collTab2.getConnection() != null && conConfig.equals(collTab2.getConnection()
                .getConfig()) && databaseNode.getName()
                .equals(collTab2.getDatabaseName())) {
              tab.dispose();
            }
          }
        }
      }
      if (connectionNode.getConnection() != null) {
        connectionNode.getConnection().removeDatabase(databaseNode.getName());
      }
      connectionNode.removeMember(databaseNode);
      // Collected in a set so a connection shared by several dropped databases is refreshed only
      // once.
      connectionNodes.add(connectionNode);
    }
    final TreeViewer treeViewer = this.navigator.getConnectionTree()
        .getTreeViewer();
    for (final ConnectionNode connectionNode2 : connectionNodes) {
      treeViewer.refresh(connectionNode2, true);
      treeViewer.update(connectionNode2, null);
    }
  }

  public void showDropDatabaseError(final Throwable error) {
    if (this.parentShell.isDisposed()) return;
    MessageDialogs.showError(this.parentShell, "Failed to drop database", error);
  }


  public void reloadSelection2() {
    openSqlTabFromSelection(this.tabHost.getFocusedFolder());
  }

  void openSqlTabFromSelection(final DockTabFolder folder) {
    final TabManager manager = folder.getOwner();
    if (manager == null || manager.isDisposed()) return;
    final ConnectionTree tree = this.navigator.getConnectionTree();
    // While the tree has focus or the window is busy, the tree's selection decides what the SQL
    // tab opens.
    if (tree.isFocused() || this.busy) {
      tree.openSqlTabForSelection();
      return;
    }
    final ConnectionBoundEditor view = this.findConnectionEditor(manager);
    // The active editor's connection, database and default collection are reused only if the
    // database name is valid and a connection is present. Otherwise the tree opens the tab.
    if (view != null && !this.isInvalidName(view.getDatabaseName()) && view.getConnection() != null) {
      this.openSqlTab(folder, view.getConnection(), view.getDatabaseName(), view.getDefaultCollectionName());
    } else {
      tree.openSqlTab(folder);
    }
  }

  /**
   * Returns null if the folder has no live manager or the SQL feature is unavailable; callers must
   * handle null.
   */
  public SqlTabPanel openSqlTab(final DockTabFolder folder,
                                final Connection3 connection,
                                final String databaseName,
                                final String collectionName) {
    final TabManager manager = folder.getOwner();
    if (manager == null || manager.isDisposed()) return null;
    if (!AppInfo.checkFeature(this.parentShell, Feature.SQL_QUERY)) {
      // An SQL default view cannot work in this edition, so it is switched to the collection view
      // and saved. The message therefore appears only once.
      if (AppSettings.getInstance()
          .getDefaultOpenMode() == DefaultView.SQL) {
        AppSettings.getInstance()
            .setDefaultOpenMode(DefaultView.COLLECTION_VIEW);
        AppSettings.getInstance()
            .save();
        MessageDialogs.showInfo(this.getShell(), "Default View", "You currently have the SQL tab configured as your default collection view.\n\nUnfortunately, the SQL tab is not available in your current edition of " + AppInfo.getName() + ".\n\nWe have activated the default collection view tab for you. You can change this setting at any time in the 'General' section of your preferences.");
      }
      return null;
    }
    // Activity is logged only when a tab is actually created.
    ActivityLogger.INSTANCE.logOpenedSqlTab();
    return this.createSqlView(folder, connection, databaseName, collectionName);
  }

  private SqlTabPanel createSqlView(final DockTabFolder folder,
                                    final Connection3 connection,
                                    final String databaseName,
                                    final String collectionName) {
    // The tab is created before the panel because the panel is built into it. It is selected only
    // after the panel exists.
    final TabManager manager = folder.getOwner();
    final DTabItem tab = manager.createTab(folder);
    final SqlTabPanel view = SqlTabPanel.create(
        folder,
        0,
        connection,
        databaseName,
        collectionName,
        this,
        tab
    );
    manager.selectTab(tab);
    return view;
  }

  public void openCollectionTabForCurrentFolder() {
    this.openCollectionTabIn(this.tabHost.getFocusedFolder());
  }

  public void openCollectionTabIn(final DockTabFolder folder) {
    final ConnectionTree tree = this.navigator.getConnectionTree();
    // Tree focus or a busy window hands the request to the tree, as for SQL tabs.
    if (tree.isFocused() || this.busy) {
      tree.openCollectionTab(folder);
      return;
    }
    // Both callbacks do nothing here, so a selected tab with an invalid database name falls back
    // to the tree silently.
    if (!this.openCollectionTabForSelectedTab(folder, tab -> {}, ex -> {})) {
      tree.openCollectionTab(folder);
    }
  }

  /**
   * Returns false only for a disposed or missing selected tab, or an invalid database name. The
   * invalid name is also passed to exceptionConsumer. A tab that is not a ConnectionBoundEditor
   * delegates to the tree and still returns true.
   */
  public boolean openCollectionTabForSelectedTab(final DockTabFolder folder,
                                                 final Consumer<DTabItem> tabConsumer,
                                                 final Consumer<Exception> exceptionConsumer) {
    final DTabItem tab = folder.getSelectedTab();
    if (WidgetUtils.isDisposed(tab)) {
      return false;
    }
    final TabContent tabControl = tab.getTabControl();
    if (tabControl instanceof ConnectionBoundEditor) {
      final ConnectionBoundEditor cpe = (ConnectionBoundEditor) tabControl;
      if (this.isInvalidName(cpe.getDatabaseName())) {
        exceptionConsumer.accept(new IllegalArgumentException("Invalid database name: " + cpe.getDatabaseName()));
        return false;
      }
      this.openCollectionTabInFolder(
          folder,
          cpe.getConnection(),
          cpe.getDatabaseName(),
          CollectionTabMode.COLLECTION_FIND,
          cpe.getDefaultCollectionName(),
          null,
          tab::getColor,
          tabConsumer,
          exceptionConsumer,
          null,
          null
      );
    } else {
      this.navigator.getConnectionTree()
          .openCollectionTab(folder);
    }
    return true;
  }
}
