package app.eldanex.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.editor.EditorQueryMode;
import t3.tasks.TaskLoader;
import t3.tasks.model.ItemType;
import t3.utils.ArrayUtils;
import t3.utils.state.CopyOperation;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.connman.hosts.ReplicaMember;
import app.utils.connman.ServerVersion;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.source.ExportSourceFinder;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.ui.wizard.ExportOptions;
import t3.utils.export.ui.wizard.ExportSelection;
import t3.utils.export.wizard.ExportTaskWizard;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.ReplicaSetNode;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.query.model.QueryDescriptor;

public final class ConnectionTree extends BaseTreeView implements CopyOperation {

  final AppWindow appWindow;
  private TreeSelectionModel clipboard = new TreeSelectionModel();

  final void openSelectedItem() {
    Object item = getFirstSelected();
    if (item instanceof ViewSource) {
      ViewSource source = (ViewSource) item;
      if (source.isPlaceholder()) {
        return;
      }
      Connection3 connection = source.getConnection();
      appWindow.openViewTab(connection, source.getDatabaseName(), source.getName());
    }
  }

  public t3.utils.NodeTarget getSelectionTarget() {
    t3.utils.NodeTarget target = getSelectedTarget();
    if (target != null) {
      return target;
    }
    Pair pair = getDatabasePair();
    if (pair != null) {
      return new t3.utils.NodeTarget((Connection3) pair.getFirst(), (String) pair.getSecond(), null);
    }
    Object selected = getSingleSelected();
    if (selected instanceof DataSourceNode) {
      return new t3.utils.NodeTarget(((DataSourceNode) selected).getConnection(), null, null);
    } else {
      return null;
    }
  }

  /**
   * Returns the first connection of the selection together with the database/collection
   * pairs selected under it.
   */
  public Pair groupSelectionByConnection() {
    List<t3.utils.NodeTarget> targets = collectTargets();
    Map<Connection3, List<t3.utils.NodeTarget>> byConnection = targets.stream()
        .collect(Collectors.groupingBy(t -> (Connection3) t.connection));
    return (Pair) targets.stream()
        .map(t -> (Connection3) t.connection)
        .distinct()
        .findFirst()
        .map(connection -> {
          List names = (List) byConnection.get(connection).stream()
              .map(t -> new Pair((String) t.databaseName, (String) t.collectionName))
              .collect(Collectors.toList());
          return new Pair(connection, names);
        })
        .orElse(null);
  }

  private t3.utils.NodeTarget getSelectedTarget() {
    return toTarget(getSingleSelected(), false, true);
  }

  private List collectTargets() {
    Object[] selected = getSelectedData();
    List targets = new ArrayList();
    Object[] arr = selected;
    int length = arr.length;
    for (int i = 0; i < length; i++) {
      Object o = arr[i];
      t3.utils.NodeTarget target = toTarget(o, true, false);
      if (target != null)
        targets.add(target);
    }
    return targets;
  }

  private t3.utils.NodeTarget toTarget(Object obj, boolean allowViewSource, boolean includeFixed) {
    if (obj instanceof CollectionNode) {
      CollectionNode member = (CollectionNode) obj;
      if (!member.isRenameable() || includeFixed) {
        return new t3.utils.NodeTarget(member.getConnection(), member.getDatabaseName(), member.getName());
      }
    } else {
      if (allowViewSource && (obj instanceof ViewSource)) {
        return new t3.utils.NodeTarget(((NamedItem) obj).getConnection(),
            ((NamedItem) obj).getDatabaseName(), ((NamedItem) obj).getName());
      }
      if (obj instanceof IndexNode) {
        return new t3.utils.NodeTarget(((IndexNode) obj).getConnection(), ((IndexNode) obj).getDatabaseName(),
            ((IndexNode) obj).getCollectionName());
      }
    }
    return null;
  }

  private t3.utils.NodeTarget getViewTarget() {
    Object selected = getSingleSelected();
    if (selected instanceof ViewSource) {
      return new t3.utils.NodeTarget(((ViewSource) selected).getConnection(),
          ((ViewSource) selected).getDatabaseName(),
          ((ViewSource) selected).getName());
    } else
      return null;
  }

  private Pair getDatabasePair() {
    Object selected = getSingleSelected();
    DatabaseNode database = null;
    if (selected instanceof DatabaseNode) {
      database = (DatabaseNode) selected;
    } else if (selected instanceof DataSourceNode) {
      database = ((DataSourceNode) selected).getDatabase();
    }
    if (database != null) {
      return new Pair(database.getConnection(), database.getName());
    } else {
      return null;
    }
  }

  public void refreshTree() {
    appWindow.refreshConnectionTree();
  }

  public void exportSelectedConnections() {
    List exported = new ArrayList();
    for (TreeItem item : getSelectedItems()) {
      if (!(item.getData() instanceof ReplicaMemberNode)) {
        if (!(item.getData() instanceof ReplicaSetNode)) {
          if (ConnectionManager.getInstance().resolveConnection(resolveConnectionFor(item.getData()).getId()) == null) {
            MessageDialogs.showWarning(getParent().getShell(), "Failed to retrieve connection",
                "This connection is not saved in the connection manager.");
            return;
          } else {
            ScriptSourceFactory source = ExportSourceFinder.createSource(item.getData());
            if (source != null) {
              exported.add(source);
            }
          }
        } else {
          MessageDialogs.showWarning(getParent().getShell(), "Invalid export source",
              "Exporting replica set members is not possible.\n\nPlease export the entire replica set instead. ");
          return;
        }
      } else {
        MessageDialogs.showWarning(getParent().getShell(), "Invalid export source",
            "Exporting replica set members is not possible.\n\nPlease export the entire replica set instead. ");
        return;
      }
    }
    if (exported.isEmpty()) {
      ExportOptions options = new ExportOptions();
      ExportTaskWizard wizard = new ExportTaskWizard(
          getControl().getShell(), options, Set.of(ItemType.EXPORT));
      int result = wizard.open();
      if (result == 0) {
        appWindow.exportRows(options.getSelectedSources(), options.getExportOptions(), "T3WizardDialog");
      } else if (result != 1) {
        TabManager.getInstance().openExport((TaskLoader) wizard.getTaskLoader());
      }
    } else {
      ExportSelection selection = new ExportSelection(exported);
      if (new WizardDialog(appWindow.getShell(), selection).open() == 0) {
        appWindow.exportRows(exported, selection.getExportOptions(), "OpenConnectionsTree");
      }
    }
  }

  public List collectExportItems() {
    List exported = new ArrayList();
    for (TreeItem item : getSelectedItems()) {
      if (ConnectionManager.getInstance().resolveConnection(resolveConnectionFor(item.getData()).getId()) == null) {
        MessageDialogs.showWarning(getParent().getShell(), "Failed to retrieve connection",
            "This connection is not saved in the connection manager.");
        return null;
      } else {
        ScriptSourceFactory source = ExportSourceFinder.createSource(item.getData());
        if (source != null) {
          exported.add(source);
        }
      }
    }
    return exported;
  }

  private List getOrCreateList(String key, HashMap cache) {
    List list = (List) cache.get(key);
    if (list == null) {
      list = new ArrayList();
      cache.put(key, list);
    }
    return list;
  }

  /**
   * Stores the names of the database's collections, views, functions and buckets under the
   * database name; the database's children must already be loaded.
   */
  private void loadCollectionNames(DatabaseNode database, HashMap names) throws IllegalStateException {
    if (!database.isLoaded()) {
      throw new IllegalStateException("Please refresh or expand database '" + database.getName() + "' @ "
          + database.getConnection().getId() + " first\n" + "in order to read in the database's collections.");
    }
    names.remove(database.getName());
    List list = new ArrayList();
    names.put(database.getName(), list);
    for (CollectionNode member : (List<CollectionNode>) database.getCollectionsFolder()
        .getItems()) {
      list.add(member.getName());
    }
    for (ViewSource source : (List<ViewSource>) database.getViewsFolder()
        .getItems()) {
      list.add(source.getName());
    }
    for (ViewNode object : (List<ViewNode>) database.getSystemCollectionsFolder()
        .getItems()) {
      list.add(object.getName());
    }
    for (GridFsBucketNode view : (List<GridFsBucketNode>) database.getBucketsFolder()
        .getItems()) {
      list.add(view.getName());
    }
  }

  public void openSelectedTarget() {
    Object target = getFirstSelected();
    if (target == null) {
      return;
    }
    openItem(target);
  }

  private void openItem(Object target) {
    if (target instanceof CollectionNode) {
      CollectionNode member = (CollectionNode) target;
      if (member.isPlaceholder()) {
        return;
      }
      Connection3 connection = member.getConnection();
      if (member.hasCounterpart()) {
        appWindow.openCollectionTab(connection, member.getDatabaseName(), member.getDisplayName());
      }
    } else if (target instanceof ViewNode) {
      ViewNode object = (ViewNode) target;
      if (!object.isPlaceholder()) {
        appWindow.openCollectionTab(object.getConnection(), object.getDatabaseName(), object.getName());
      }
    }
  }

  public void openAggregationEditor() {
    Object selected = getSingleSelected();
    if (!(selected instanceof CollectionNode) && !(selected instanceof ViewSource)) {
      MessageDialogs.showInfo(tree.getShell(), "Aggregation Editor",
          "Please select a collection or view in the connection tree in the left-hand pane.");
      tree.setFocus();
    } else {
      NamedItem named = (NamedItem) selected;
      if (named.isPlaceholder())
        return;
      Connection3 connection = named.getConnection();
      appWindow.openAggregationTab(appWindow.getTabs().getFocusedFolder(), connection,
          named.getDatabaseName(), named.getName(), true);
    }
  }

  public List getAllConnections() {
    TreeItem[] items = getTree().getItems();
    List list = new ArrayList();
    for (TreeItem item : items) {
      Object data = item.getData();
      if (data instanceof ConnectionNode) {
        list.add(((ConnectionNode) data).getConnection());
      }
    }
    return list;
  }

  public Connection3 findConnectionById(UUID uuid) {
    TreeItem[] items = getTree().getItems();
    new ArrayList();
    for (TreeItem item : items) {
      Object data = item.getData();
      if (data instanceof ConnectionNode) {
        ConnectionNode connectionNode = (ConnectionNode) data;
        if (Objects.equals(connectionNode.getConnection().getConfig().getId(), uuid)) {
          return connectionNode.getConnection();
        }
      }
    }
    return null;
  }

  public void copyQueryToAggregation(QueryDescriptor query) {
    AggregationComposite composite = appWindow.openAggregationEditor(
        appWindow.getTabs().getFocusedFolder(), query.getConnection(),
        query.getDatabaseName(), query.getCollectionName());
    if (composite == null) {
      return;
    }
    try {
      composite.applyAggregation(null, query);
    } catch (Exception error) {
      Logger.error(error, "Cannot copy query to Aggregation Editor: ");
    }
  }

  public void openMapReduce() {
    Object selected = getFirstSelected();
    Object placeholder = null;
    String collectionName = null;
    DatabaseNode database;
    if (selected instanceof DatabaseNode) {
      database = (DatabaseNode) selected;
    } else if (selected instanceof ConnectionHost) {
      database = ((ConnectionHost) selected).getDatabase();
    } else if (selected instanceof CollectionNode) {
      collectionName = ((CollectionNode) selected).getName();
      database = ((CollectionNode) selected).getDatabase();
    } else {
      MessageDialogs.showInfo(tree.getShell(), "Map-Reduce Tab",
          "Please select a database or collection in the connection tree in the left-hand pane.");
      tree.setFocus();
      return;
    }
    appWindow.openMapReduceTab(appWindow.getTabs().getFocusedFolder(), database.getConnection(),
        database.getName(), collectionName, null, null, null);
  }

  public void openIntelliShell(DockTabFolder folder) {
    Object selected = getFirstSelected();
    if (selected == null) {
      MessageDialogs.showInfo(tree.getShell(), "IntelliShell",
          "Please select a server, database, collection, or view in the connection tree in the left-hand pane.");
      tree.setFocus();
      return;
    }
    runIntelliShell(selected, folder);
  }

  private void runIntelliShell(Object selected, DockTabFolder folder) {
    if (!(selected instanceof DataSourceNode)) {
      return;
    }
    ReplicaMember member = null;
    String databaseName = null;
    EditorQueryMode mode = null;
    String collectionName = "";
    DataSourceNode node = (DataSourceNode) selected;
    Connection3 connection = node.getConnection();
    if (node instanceof CollectionNode) {
      databaseName = ((CollectionNode) node).getDatabaseName();
      mode = EditorQueryMode.COLLECTION_FIND;
      collectionName = node.getName();
    } else if (node instanceof ViewSource) {
      databaseName = ((ViewSource) node).getDatabaseName();
      mode = EditorQueryMode.COLLECTION_FIND;
      collectionName = node.getName();
    } else if (node instanceof DatabaseNode) {
      databaseName = node.getName();
    } else if (node instanceof ConnectionNode) {
      ConnectionNode connectionNode = (ConnectionNode) node;
      if (connectionNode.findMember("test") != null) {
        databaseName = "test";
      } else {
        List list = connectionNode.getMembers();
        if (!list.isEmpty()) {
          databaseName = ((DatabaseNode) list.get(0)).getName();
        }
      }
    } else if (node instanceof ReplicaMemberNode) {
      member = ((ReplicaMemberNode) node).getMember();
      Logger.debug("Opening IntelliShell to replica member {0}", new Object[] { member });
      ConnectionNode connectionNode = (ConnectionNode) node.getParent().getParent();
      if (connectionNode.findMember("test") != null) {
        databaseName = "test";
      } else {
        List list = connectionNode.getMembers();
        if (!list.isEmpty()) {
          databaseName = ((DatabaseNode) list.get(0)).getName();
        }
      }
    } else if (node instanceof ConnectionHost) {
      databaseName = ((ConnectionHost) node).getDatabaseName();
    } else if (node instanceof IndexNode) {
      IndexNode indexNode = (IndexNode) node;
      if (indexNode.getDatabase() != null) {
        databaseName = indexNode.getDatabase().getName();
      }
    } else if (node instanceof ViewNode) {
      databaseName = ((ViewNode) node).getDatabaseName();
    } else if (node instanceof FunctionItem) {
      databaseName = ((FunctionItem) node).getDatabaseName();
    } else if (node instanceof UserItem) {
      databaseName = ((UserItem) node).getDatabaseName();
      mode = EditorQueryMode.GET_USER;
      collectionName = node.getName();
    } else if (node instanceof RoleItem) {
      databaseName = ((RoleItem) node).getDatabaseName();
      mode = EditorQueryMode.GET_ROLE;
      collectionName = node.getName();
    }
    ReplicaMember replica = member;
    appWindow.openEditorTab(folder, connection, databaseName, mode, collectionName,
        replica != null ? (() -> replica) : null, node::getColor,
        (Consumer<DTabItem>) tabItem -> {
        },
        (Consumer<Exception>) error -> {
        },
        null, null);
  }

  private void openIntelliShellFor(Object selected) {
    runIntelliShell(selected, appWindow.getTabs().getFocusedFolder());
  }

  public void openSqlTab(DockTabFolder folder) {
    Object selected = getSingleSelected();
    if (!(selected instanceof CollectionNode) && !(selected instanceof ViewSource)) {
      if (selected instanceof ConnectionHost) {
        ConnectionHost host = (ConnectionHost) selected;
        appWindow.openSqlTab(folder, host.getConnection(), host.getDatabaseName(), null);
      } else if (selected instanceof DatabaseNode) {
        DatabaseNode database = (DatabaseNode) selected;
        appWindow.openSqlTab(folder, database.getConnection(), database.getName(), null);
      } else {
        MessageDialogs.showInfo(tree.getShell(), "SQL Tab",
            "Please select a database, collection, or view in the connection tree in the left-hand pane.");
        tree.setFocus();
      }
    } else {
      NamedItem named = (NamedItem) selected;
      if (named.isPlaceholder())
        return;
      appWindow.openSqlTab(folder, named.getConnection(), named.getDatabaseName(), named.getName());
    }
  }

  public void openSqlTabDefault() {
    openSqlTab(appWindow.getTabs().getFocusedFolder());
  }

  public void openSearchDefault() {
    openSearchIn(appWindow.getTabs().getFocusedFolder());
  }

  public void openSearchIn(DockTabFolder folder) {
    Object selected = getSingleSelected();
    if (selected instanceof ConnectionNode) {
      appWindow.openSearchTab(folder, ((ConnectionNode) selected).getConnection(), null, null);
    } else if (selected instanceof ConnectionHost) {
      appWindow.openSearchTab(folder, ((ConnectionHost) selected).getConnection(),
          ((ConnectionHost) selected).getDatabaseName(), null);
    } else if (selected instanceof DatabaseNode) {
      appWindow.openSearchTab(folder, ((DatabaseNode) selected).getConnection(), ((DatabaseNode) selected).getName(), null);
    } else if (selected instanceof CollectionNode) {
      appWindow.openSearchTab(folder, ((CollectionNode) selected).getConnection(),
          ((CollectionNode) selected).getDatabaseName(), ((CollectionNode) selected).getName());
    } else {
      MessageDialogs.showInfo(tree.getShell(), "Search in...",
          "Please select a connection/database/collection in the connection tree in the left-hand pane.");
      tree.setFocus();
    }
  }

  public void refreshAppWindow() {
    appWindow.getToolbar().attach(new ComponentOptions());
    if (ArrayUtils.isNullOrEmpty(getSelectedData())) {
      appWindow.enableToolbarItems();
    } else {
      appWindow.enableToolbarItems();
    }
  }

  private boolean allSelectedSameConnection() {
    Object[] selected = getSelectedData();
    if (selected == null || selected.length == 0) {
      return false;
    }
    Connection3 connection = null;
    for (Object o : selected) {
      if (!(o instanceof DataSourceNode)) {
        return false;
      }
      DataSourceNode node = (DataSourceNode) o;
      if (connection == null) {
        connection = node.getConnection();
      }
      if (connection != node.getConnection()) {
        return false;
      }
      if (node instanceof IndexNode) {
        return false;
      }
      // The first collection or view decides the result.
      if (node instanceof NamedItem) {
        return !((NamedItem) node).isPlaceholder();
      }
    }
    return true;
  }

  public DisplayOptions getContextMenuState() {
    DisplayOptions options = new DisplayOptions();
    Object selected = getFirstSelected();
    if (selected instanceof ConnectionNode) {
      return getConnectionsMenuState();
    } else if (selected instanceof DatabaseNode) {
      return getDatabaseMenuState();
    } else if (selected instanceof SystemCollectionsFolder) {
      return buildSimpleState();
    } else if (selected instanceof GridFsBucketNode) {
      return getBucketMenuState();
    } else if (selected instanceof CollectionsFolder) {
      return buildDatabaseState();
    } else if (selected instanceof CollectionNode) {
      return getCollectionMenuState();
    } else if (selected instanceof IndexNode) {
      return buildDocumentState();
    } else if (selected instanceof BucketsFolder) {
      return buildBucketState();
    } else if (selected instanceof ViewNode) {
      return getFunctionMenuState();
    } else if (selected instanceof ViewsFolder) {
      return buildCollectionState();
    } else if (selected instanceof ViewSource) {
      return getViewMenuState();
    } else if (selected instanceof ReplicaMemberNode) {
      return buildFunctionState();
    } else if (selected instanceof FunctionsFolder) {
      return buildStoredFunctionState();
    } else if (selected instanceof FunctionItem) {
      return buildUserState();
    } else if (selected instanceof UsersNode) {
      return buildObjectState();
    } else if (selected instanceof UserItem) {
      return buildSetState();
    } else if (selected instanceof GroupNode) {
      return buildRoleState();
    } else if (selected instanceof RoleItem) {
      return buildPrivilegeState();
    } else {
      return options;
    }
  }

  public DisplayOptions getDatabaseMenuState() {
    DisplayOptions options = new DisplayOptions();
    List databases = new ArrayList();
    Object[] selected = getSelectedData();
    if (selected == null || selected.length == 0) {
      return options;
    }
    Connection3 connection = null;
    for (Object o : selected) {
      if (o instanceof DataSourceNode) {
        DataSourceNode node = (DataSourceNode) o;
        connection = node.getConnection();
      }
    }
    boolean sameConnection = allSameConnection(selected);
    boolean allDatabases = true;
    for (Object o : selected) {
      if (o instanceof DatabaseNode) {
        DatabaseNode database = (DatabaseNode) o;
        databases.add(database);
        if (!database.isInaccessible()) {
          options.optionAE = true;
        }
      } else if (!(o instanceof IndexNode)) {
        allDatabases = false;
      } else {
        return options;
      }
    }
    if (databases.isEmpty()) {
      return options;
    }
    options.optionC = sameConnection && allDatabases && databases.size() == 1;
    options.optionD = sameConnection && allDatabases && databases.size() == 1;
    options.optionAP = sameConnection && allDatabases && databases.size() == 1;
    options.optionK = sameConnection && allDatabases && databases.size() == 1;
    options.optionL = allDatabases;
    options.optionP = allDatabases;
    options.optionM = sameConnection && allDatabases && databases.size() == 1 && !this.clipboard.isEmpty()
        && this.clipboard.indexes.isEmpty() && !this.clipboard.loaded;
    options.optionJ = allSelectedSameConnection();
    options.optionI = sameConnection && allDatabases && databases.size() == 1;
    options.optionQ = sameConnection && allDatabases;
    options.optionT = sameConnection && allDatabases && databases.size() == 1;
    options.optionW = options.optionT && connection.supports(ServerVersion.of(3, 3));
    options.optionX = options.optionY = sameConnection && allDatabases && databases.size() == 1;
    options.optionAN = sameConnection && allDatabases && databases.size() == 1;
    options.optionZ = sameConnection && allDatabases && databases.size() == 1;
    options.optionAA = sameConnection && allDatabases && databases.size() == 1;
    options.optionA = sameConnection && allDatabases && databases.size() == 1;
    options.optionB = sameConnection && allDatabases && databases.size() == 1;
    options.optionAB = sameConnection && allDatabases && databases.size() == 1;
    options.optionF = sameConnection && allDatabases && databases.size() == 1;
    options.optionS = databases.size() > 1;
    options.optionN = allDatabases && databases.size() == 1;
    return options;
  }
}
