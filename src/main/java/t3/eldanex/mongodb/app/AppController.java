/*
 * Keeps the list of open server connections that the main window's tree shows, and rebuilds the
 * tree input through reloadModel whenever that list changes. Connections open through the
 * connection manager, asynchronously or directly, and addConnection makes sure one id keeps a
 * single node. Tree actions ask for confirmation or input on the UI thread. runOnServer then sends
 * the server call to a worker and runs the follow-up back on the UI thread. SQL sessions are kept
 * per operation under the map's lock, and the job services are created once in initialize and
 * handed out by getters.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingManager;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionItem;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionSource;
import app.utils.connman.ProductLicense;
import app.utils.connman.SqlOperation;
import app.utils.connman.StatusLogger;
import jdbc.JdbcSession;
import t3.eldanex.gui.functions.FunctionService;
import t3.eldanex.gui.reschema.ReschemaManager;
import t3.eldanex.gui.roles.RoleManager;
import t3.eldanex.gui.script.model.ScriptJobManager;
import t3.eldanex.gui.users.UserService;
import t3.eldanex.gui.validator.ValidatorInfo;
import t3.sqlnosql.b.SqlConnectionDialog;
import t3.utils.connman.connector.Connector;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.copy.CopyManager;
import t3.utils.copy.ViewCopier;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.ExportManager;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.migration.SqlMigrationManager;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.ViewSource;
import t3.utils.rendering.Renderer;
import t3.utils.shortcuts.Action2;
import t3.utils.sqlexport.SchemaCache;
import t3.reports.ReportSource;
import t3.reports.model.Report;
import t3.reports.ui.ReportDispatcher;
import t3.utils.tasks.exec.TaskExecutor;
import t3.utils.workspace.Workspace;

/**
 * Joins the main window to the connections: it keeps the open connections shown in the tree, opens
 * and closes them, runs the tree's admin actions on the servers and hands out the job services.
 */
public class AppController implements Renderer, Workspace {
  /**
   * The window that shows the tree and the tabs; every dialog and refresh goes through it.
   */
  final AppWindow appWindow;
  /**
   * A copy-on-write list, so loops over the nodes keep going over a snapshot while nodes are added
   * or removed.
   */
  private final List<ConnectionNode> connectionNodes = new CopyOnWriteArrayList<>();
  /** The tree's input: the tree's content provider puts its Starred Items node first in it. */
  private final List<Object> treeInput = new CopyOnWriteArrayList<>();
  /**
   * Ids of connections marked as missing; an id leaves the set once its connection is added to the
   * tree.
   */
  private final Set<UUID> missing = new HashSet<>();
  /**
   * Open JDBC sessions by operation; OTHER holds the session opened through the SQL connections
   * and serves any operation without its own session.
   */
  private final Map<SqlOperation, JdbcSession> sqlSessions = new HashMap<>();
  private ExportManager exportManager;
  private DataMaskingManager dataMaskingManager;
  private ReschemaManager reschemaManager;
  private SqlMigrationManager sqlMigrationManager;
  private ScriptJobManager scriptJobManager;
  private CopyManager copyManager;
  private ViewCopier viewCopier;
  private RoleManager roleManager;
  private UserService userService;
  private FunctionService functionService;
  private SchemaCache schemaCache;

  /** A value written in shell syntax. */
  public static final class Rendered {
    /**
     * The rendered text; renderFor gives an example.
     */
    public final String text;

    Rendered(String text) {
      this.text = text;
    }
  }

  public AppController(AppWindow appWindow) {
    this.appWindow = appWindow;
  }

  /**
   * Must run before any service getter is used, because every manager and service field stays null
   * until then; the task-running managers share the window's task runner.
   */
  public void initialize() {
    appWindow.setActionHandler(this);
    exportManager = new ExportManager(appWindow.getTaskRunner());
    dataMaskingManager = new DataMaskingManager(appWindow.getTaskRunner());
    reschemaManager = new ReschemaManager(appWindow.getTaskRunner());
    sqlMigrationManager = new SqlMigrationManager(appWindow.getTaskRunner());
    scriptJobManager = new ScriptJobManager(appWindow.getTaskRunner());
    copyManager = new CopyManager();
    viewCopier = new ViewCopier();
    roleManager = new RoleManager();
    userService = new UserService();
    functionService = new FunctionService();
    schemaCache = new SchemaCache();
  }

  /** Shows the (so far empty) list of open connections in the tree. */
  public void start() {
    reloadModel();
  }

  /** Closes every open connection and SQL session. */
  public void shutdown() {
    // Each connection is closed through the manager before the list is cleared, so no node is left
    // pointing to a closed connection.
    for (ConnectionNode node : connectionNodes) {
      getConnectionManager().closeConnection(node.getConnection());
    }
    connectionNodes.clear();
    // Each session is closed on its own and a failure is only logged, so one failing close does
    // not leave the others open.
    sqlSessions.values().forEach(s -> {
      try {
        s.close();
      } catch (Exception e) {
        Logger.warn(e, "Failed to close SQL session");
      }
    });
    sqlSessions.clear();
  }

  public void dispose() {
    shutdown();
  }

  public ConnectionManager getConnectionManager() {
    return ConnectionManager.getInstance();
  }

  // --- open connections

  public List<ConnectionNode> getConnectionNodes() {
    return connectionNodes;
  }

  /**
   * Returns a copy, so changes to the returned list do not change the tree.
   */
  public List<ConnectionNode> getChildren() {
    return new ArrayList<>(connectionNodes);
  }

  public Collection<ConnectionConfig> getVisibleItems() {
    return connectionNodes.stream().map(n -> n.getConnection().getConfig()).collect(Collectors.toList());
  }

  /** The saved connections by id. */
  public Map<UUID, ConnectionConfig> getConnections() {
    // The merge function keeps the first config when two saved ones share an id; without it toMap
    // would throw on the duplicate.
    return getConnectionManager().getConnectionStore().loadConnections().stream().collect(Collectors.toMap(ConnectionConfig::getId, c -> c, (a, b) -> a));
  }

  private ConnectionNode findNode(UUID id) {
    // Matches by id, so a node restored from the saved tree and a freshly opened connection with
    // the same id both match.
    return connectionNodes.stream().filter(n -> n.getConnection().getId().equals(id)).findFirst().orElse(null);
  }

  private ConnectionNode findNode(Connection3 connection) {
    // Matches by identity, to find the node of this very connection object.
    return connectionNodes.stream().filter(n -> n.getConnection() == connection).findFirst().orElse(null);
  }

  public boolean isConnectionOpen(UUID id) {
    return findNode(id) != null;
  }

  /**
   * @param open when no connection with the id is open, opens the saved one (off the UI thread only)
   * @return the open connection with the id, or null
   */
  public Connection3 getConnection(UUID id, boolean open) {
    ConnectionNode node = findNode(id);
    // An already open node is returned whatever the flag says; with open false and no node the
    // result is null.
    if (node != null || !open) {
      return node == null ? null : node.getConnection();
    }
    ConnectionConfig config = getConnections().get(id);
    // Opens the saved config directly, on the calling thread, and gives null for an unknown id or
    // when connecting fails.
    return config == null ? null : connect(config, (ReplicaMember) null);
  }

  public CollectionNode findNode(Connection3 connection, String database, String collection) {
    ConnectionNode node = findNode(connection);
    DatabaseNode db = node == null ? null : node.findMember(database);
    return db == null ? null : db.findCollection(collection);
  }

  /** Connects without any dialog; used when the tree is restored. Null when it failed. */
  public Connection3 connect(ConnectionConfig config, ReplicaMember member) {
    try {
      // No logger is passed; a given replica member is turned into a HostPort, so the connection
      // goes to that one server.
      return Connector.getInstance().connectWith(config, null, member == null ? null : new HostPort(member));
    } catch (Exception e) {
      Logger.error(e, "Failed to connect to {}", config.getName());
      return null;
    }
  }

  /** Opens the connection manager; the connection the user opens there is shown in the tree. */
  public Connection3 pickConnection(boolean actionsEnabled) {
    Connection3 connection = getConnectionManager().pickConnection(appWindow.getShell(), null, false, actionsEnabled, SqlOperation.OTHER);
    // addConnection may keep an existing node for the same id and close the picked connection, so
    // the caller gets the connection that the tree shows.
    return connection == null ? null : addConnection(connection).getConnection();
  }

  public void showConnectionManager(boolean actionsEnabled) {
    pickConnection(actionsEnabled);
  }

  public void newConnection() {
    // The new entry is made first, so the connection manager opened next already lists it.
    getConnectionManager().createNewConnection("New Connection", null);
    showConnectionManager(true);
  }

  public Collection<ConnectionConfig> getRecentConnections() {
    return getConnectionManager().getVisibleConnections();
  }

  public void clearRecentConnections() {
    getConnectionManager().resetVisibleCount();
  }

  public boolean canQuickConnect(Action2 action) {
    return !getQuickConnectTargets(action).isEmpty();
  }

  public List<ConnectionConfig> getQuickConnectTargets(Action2 action) {
    // Non-empty exactly when canQuickConnect is true.
    return getConnectionManager().getConnectionsByGroup(action);
  }

  public void connect(UUID id, boolean reveal) {
    ConnectionConfig config = getConnections().get(id);
    if (config != null) {
      // An id with no saved config is ignored; otherwise the connection counts as opened from the
      // welcome tab's recent list.
      connect(config, reveal, ConnectionSource.RECENT_CONNECTION_WELCOME_TAB);
    }
  }

  public void connect(ConnectionConfig config, boolean reveal, ConnectionSource source) {
    open(config, null, null, source, reveal);
  }

  /** Connects directly to one server (a replica member) of the configuration. */
  public void connect(ConnectionConfig config, StatusLogger logger, ServerAddress address, ConnectionSource source) {
    open(config, logger, new HostPort(address.getHost(), address.getPort()), source, true);
  }

  private void open(ConnectionConfig config, StatusLogger logger, HostPort host, ConnectionSource source, boolean reveal) {
    // A null future means the manager started no connection, so there is nothing to wait for.
    var future = getConnectionManager().openConnection(config, source, logger, host);
    if (future == null) {
      return;
    }
    // The listener runs on the thread that completes the future and hands the work to the UI
    // thread, where the tree may be changed; by then get() returns at once.
    future.addListener(() -> WidgetUtils.asyncExec((Runnable) () -> {
      try {
        Connection3 connection = (Connection3) future.get();
        if (connection != null) {
          ConnectionNode node = addConnection(connection);
          if (reveal) {
            appWindow.revealNode(node, true);
          }
        }
      } catch (Exception e) {
        // A failed or rejected connection is shown to the user rather than only logged.
        MessageDialogs.showError(appWindow.getShell(), "Connect", "Could not connect to " + config.getName(), e);
      }
    }), Runnable::run);
  }

  private ConnectionNode addConnection(Connection3 connection) {
    missing.remove(connection.getId());
    ConnectionNode open = findNode(connection.getId());
    // The node already in the tree wins over a second connection with the same id, and the new one
    // is closed so that it does not stay open unused.
    if (open != null && open.getConnection() != connection) {
      // Already in the tree, e.g. restored at the start: that one stays.
      getConnectionManager().closeConnection(connection);
      return open;
    }
    ConnectionNode node = ConnectionNode.create(connection);
    connectionNodes.add(node);
    // Each added node rebuilds the tree input, so the tree shows it at once.
    reloadModel();
    return node;
  }

  public void disconnect(Connection3 connection) {
    // If the window does not close the connection's tabs, nothing is removed or closed.
    if (!appWindow.closeConnectionTabs(connection)) {
      return;
    }
    ConnectionNode node = findNode(connection);
    if (node != null) {
      connectionNodes.remove(node);
    }
    getConnectionManager().closeConnection(connection);
    reloadModel();
  }

  /** @return whether an open connection with the id was closed */
  public boolean closeConnection(UUID id) {
    ConnectionNode node = findNode(id);
    if (node == null) {
      return false;
    }
    disconnect(node.getConnection());
    // Checks the list again after disconnect, so the result is false when closing the tabs was
    // refused and the node stayed.
    return findNode(id) == null;
  }

  /** Forgets a node restored from the saved tree whose connection failed. */
  public void discardConnection(UUID id) {
    // Nodes with no connection at all go too, as well as every node with the id.
    connectionNodes.removeIf(n -> n.getConnection() == null || n.getConnection().getId().equals(id));
  }

  /** A node of the restored tree is connected: its disabled tabs come back. */
  public void restoreConnection(UUID id) {
    ConnectionNode node = findNode(id);
    // A restored node for a connection the user opened meanwhile goes again.
    for (ConnectionNode n : connectionNodes) {
      // The node found by id is the first in the list with that id; any later node with the same
      // id is removed and its connection closed, so one node per id is left.
      if (n != node && n.getConnection().getId().equals(id)) {
        connectionNodes.removeIf(other -> other == n); // nodes of one connection are equal
        getConnectionManager().closeConnection(n.getConnection());
      }
    }
    reloadModel();
    if (node != null) {
      appWindow.refreshConnectionTabs(node.getConnection());
    }
  }

  public boolean isMarkedMissing(UUID id) {
    return missing.contains(id);
  }

  public void markMissing(UUID id) {
    missing.add(id);
  }

  public void reloadModel() {
    // With no connection left the Starred Items node goes too.
    treeInput.removeIf(item -> item instanceof ConnectionNode || connectionNodes.isEmpty());
    treeInput.addAll(connectionNodes);
    appWindow.setTreeInput(treeInput);
  }

  public void revealConnection(Connection3 connection, Object item) {
    ConnectionNode node = findNode(connection);
    if (node != null) {
      appWindow.revealNode(node, true);
    }
  }

  public void refresh(Connection3 connection, Object item, Runnable postAction) {
    // The callback gets the old and the new connection: a new connection object replaces the node
    // at the same index, which keeps the tree order, while the same object only reloads its
    // members.
    getConnectionManager().refreshConnection(connection, null, (old, fresh) -> {
      ConnectionNode node = findNode(old);
      if (node != null && fresh != old) {
        connectionNodes.set(connectionNodes.indexOf(node), ConnectionNode.create(fresh));
      } else if (node != null) {
        node.loadMembers(fresh);
      }
      reloadModel();
    }, postAction);
  }

  public void refreshConnection(Connection3 connection) {
    refresh(connection, findNode(connection), null);
  }

  public void expand(Connection3 connection, Object item) {
    appWindow.getConnectionTree().getTreeViewer().expandToLevel(item, AbstractTreeViewer.ALL_LEVELS);
  }

  public void collapse(Connection3 connection, Object item) {
    // A null item collapses the whole tree.
    if (item == null) {
      appWindow.getConnectionTree().getTreeViewer().collapseAll();
    } else {
      appWindow.getConnectionTree().getTreeViewer().collapseToLevel(item, AbstractTreeViewer.ALL_LEVELS);
    }
  }

  // --- SQL connections

  /** Lets the user open one of the saved SQL connections, or a new one; its session serves every SQL operation. */
  public void manageSqlConnections() {
    ConnectionItem item = pickSqlConnection();
    if (item != null) {
      // The opened session is stored under OTHER, so every SQL operation without its own session
      // uses it; a failure is only logged.
      appWindow.openSqlConnection(item.getId(), session -> keepSession((JdbcSession) session),
          error -> Logger.warn("SQL connection failed: {}", error));
    }
  }

  /**
   * The saved SQL connection the user picks, or a new one entered and saved where the SQL
   * connections are listed; null when cancelled.
   */
  private ConnectionItem pickSqlConnection() {
    Shell shell = appWindow.getShell();
    // Folders are left out, so each index in the shown list is also the index of the same item in
    // items.
    List<ConnectionItem> items = ProductLicense.getInstance().getConnectionStore().loadConnections().stream()
        .filter(c -> !c.isFolder()).collect(Collectors.toList());
    // One-element arrays act as holders that the dialog's lambdas can write, since locals captured
    // by a lambda must be effectively final.
    org.eclipse.swt.widgets.List[] list = new org.eclipse.swt.widgets.List[1];
    int[] chosen = {-1};
    int answer = MessageDialogs.open(shell, "SQL Connections", parent -> {
      list[0] = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
      items.forEach(i -> list[0].add(i.getName()));
      // The selection is saved as it changes, because the list is gone once the dialog closes.
      list[0].addListener(SWT.Selection, e -> chosen[0] = list[0].getSelectionIndex());
      return list[0];
    }, MessageDialog.NONE, new String[] {"Connect", "New...", "Cancel"}, 0);
    // Answer 1 is "New...": the entered connection is saved to the store before it is returned, so
    // it appears among the saved ones next time.
    if (answer == 1) {
      SqlConnectionDialog dialog = new SqlConnectionDialog(shell);
      if (dialog.open() != Window.OK) {
        return null;
      }
      ProductLicense.getInstance().save(dialog.getResult());
      return dialog.getResult();
    }
    // Returns the item only for "Connect" with a row selected; Cancel, closing the dialog, or
    // Connect with nothing selected gives null.
    return answer != 0 || chosen[0] < 0 ? null : items.get(chosen[0]);
  }

  private void keepSession(JdbcSession session) {
    // The lock on the map orders this write with the reads in findSession, since sessions arrive
    // from the window's callbacks.
    synchronized (sqlSessions) {
      sqlSessions.put(SqlOperation.OTHER, session);
    }
  }

  /**
   * The SQL session opened for the operation, else the one opened in the SQL connections; with
   * none open the user picks or enters one, and it is opened.
   */
  public JdbcSession findSession(SqlOperation operation) {
    synchronized (sqlSessions) {
      // A session kept for the operation comes first; if there is none, the one under OTHER is
      // used.
      JdbcSession open = sqlSessions.getOrDefault(operation, sqlSessions.get(SqlOperation.OTHER));
      if (open != null) {
        return open;
      }
    }
    // The lock is released here, because picking a connection opens a modal dialog.
    ConnectionItem item = pickSqlConnection();
    if (item == null) {
      return null;
    }
    Display display = appWindow.getShell().getDisplay();
    boolean[] done = {false};
    // Both callbacks set the flag and wake the display, so the loop below stops sleeping and sees
    // that the flag is set.
    appWindow.openSqlConnection(item.getId(), session -> {
      keepSession((JdbcSession) session);
      done[0] = true;
      display.wake();
    }, error -> {
      Logger.warn("SQL connection failed: {}", error);
      done[0] = true;
      display.wake();
    });
    // A nested event loop keeps the UI working while the connection opens, so the method can
    // return the session synchronously; it also ends if the display is disposed.
    while (!done[0] && !display.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Returns whatever OTHER holds after the attempt: the new session, or after a failure an older
    // session or null.
    synchronized (sqlSessions) {
      return sqlSessions.get(SqlOperation.OTHER);
    }
  }

  // --- tree actions

  /** Add Database: the node shows until a collection is created in it. */
  public void deleteServer(ConnectionNode server) {
    AddDatabaseDialog dialog = new AddDatabaseDialog(appWindow.getShell(), "");
    // A blank name is ignored; the trimmed name is added to the connection, its members are
    // reloaded and the server node is refreshed, without a call to the server.
    if (dialog.open() == Window.OK && !dialog.getValue().isBlank()) {
      server.getConnection().addDatabase(dialog.getValue().trim());
      server.loadMembers(server.getConnection());
      appWindow.getConnectionTree().getTreeViewer().refresh(server);
    }
  }

  /** Add Collection to the database. */
  public void deleteCollection(DatabaseNode database) {
    InputDialog dialog = new InputDialog(appWindow.getShell(), "Add Collection", "Collection Name", "", null);
    if (dialog.open() != Window.OK || dialog.getValue().isBlank()) {
      return;
    }
    String name = dialog.getValue().trim();
    Connection3 connection = database.getConnection();
    // Creates the collection off the UI thread and fetches its database's collection names again
    // there; the database node is reloaded only after both succeed.
    runOnServer("Add Collection", () -> {
      connection.getDatabase(database.getName()).createCollection(name);
      connection.getCollectionNames(database.getName(), true);
    }, () -> appWindow.reloadDatabase(connection, database.getName()));
  }

  /** Add GridFS Bucket: its files and chunks collections, made with the indexes GridFS uses. */
  public void addBucket(DatabaseNode database) {
    InputDialog dialog = new InputDialog(appWindow.getShell(), "Add GridFS Bucket", "Bucket Name", "", null);
    if (dialog.open() != Window.OK || dialog.getValue().isBlank()) {
      return;
    }
    String name = dialog.getValue().trim();
    // The database handle is taken on the UI thread, before the work is handed off.
    MongoDatabase db = collection(database);
    runOnServer("Add GridFS Bucket", () -> {
      // Creating an index on a collection that does not exist makes MongoDB create the collection,
      // so the two index calls also create the bucket's .files and .chunks collections.
      db.getCollection(name + ".files").createIndex(new Document("filename", 1).append("uploadDate", 1));
      // The unique index on files_id and n means no file can hold two chunks with the same number.
      db.getCollection(name + ".chunks").createIndex(new Document("files_id", 1).append("n", 1), new IndexOptions().unique(true));
      database.getConnection().getCollectionNames(database.getName(), true);
    }, () -> appWindow.onGridFsCreated(database, name));
  }

  /** Drop Database. */
  public void handleDatabases(List<DatabaseNode> databases) {
    String names = databases.stream().map(DatabaseNode::getName).collect(Collectors.joining(", "));
    if (!MessageDialogs.confirm(appWindow.getShell(), "Drop Database", "Drop " + names + "?\n\nThis operation cannot be undone.", "Drop")) {
      return;
    }
    for (DatabaseNode db : databases) {
      Connection3 connection = db.getConnection();
      // Each database is dropped in its own server call, so one failure does not stop the others;
      // a node leaves the tree only after its drop succeeded.
      runOnServer("Drop Database", () -> connection.getDatabase(db.getName()).drop(), () -> {
        connection.removeDatabase(db.getName());
        db.getConnectionNode().removeMember(db);
        appWindow.getConnectionTree().getTreeViewer().refresh(db.getConnectionNode());
      });
    }
  }

  /** Clear Collection: removes all documents. */
  public void handleCollections(List<CollectionNode> collections) {
    // An empty selection returns before any confirmation is shown.
    if (collections.isEmpty() || !MessageDialogs.confirm(appWindow.getShell(), "Clear Collection",
        "Remove all documents from " + collections.stream().map(CollectionNode::getName).collect(Collectors.joining(", ")) + "?", "Clear")) {
      return;
    }
    for (CollectionNode c : collections) {
      // An empty filter matches every document, so all documents are deleted while the collection
      // itself stays.
      runOnServer("Clear Collection", () -> collection(c).getCollection(c.getName()).deleteMany(new Document()), () -> appWindow.refreshItem(c));
    }
  }

  /** Rename Collection: the window renames it on the server and in the tree. */
  public void handleCollection(CollectionNode collection) {
    String name = askNewName("Rename Collection", collection.getName());
    if (name != null) {
      try {
        // Any failure of the rename is shown as a collection error instead of being passed on.
        appWindow.renameNode(collection, name);
      } catch (Exception e) {
        appWindow.showCollectionError(e);
      }
    }
  }

  /** Rename View: the view is made again under the new name, then the old one is dropped. */
  public void handleView(ViewSource view) {
    String name = askNewName("Rename View", view.getName());
    if (name != null) {
      MongoDatabase db = collection(view);
      // The new view gets the old view's source and pipeline.
      Document create = new Document("create", name).append("viewOn", view.owner.sourceName).append("pipeline", view.owner.pipeline);
      // putIfAbsent keeps create, viewOn and pipeline from being overwritten by the old view's
      // stored options.
      view.owner.options.forEach(create::putIfAbsent);
      runOnServer("Rename View", () -> {
        // Creating comes before dropping: if the create fails, the old view is kept; if the drop
        // fails, both views exist, and the tree is not changed because the follow-up does not run.
        db.runCommand(create);
        db.getCollection(view.getName()).drop();
      }, () -> {
        view.getConnection().forgetView(view.getDatabaseName(), view.getName());
        appWindow.renameNode(view, name);
      });
    }
  }

  /** The new name typed in, or null when cancelled, blank or unchanged. */
  private String askNewName(String title, String old) {
    InputDialog dialog = new InputDialog(appWindow.getShell(), title, "New Name", old, null);
    // A cancelled dialog counts as an empty name, so it also gives null.
    String name = dialog.open() == Window.OK ? dialog.getValue().trim() : "";
    return name.isEmpty() || name.equals(old) ? null : name;
  }

  /** Makes a report on a collection or view of the database and opens it in the window's tabs. */
  public void createReport(DatabaseNode database, String name, String collection, String query, String projection,
      String sort, int skip, int limit, String template, String format, String schedule) {
    Connection3 connection = database.getConnection();
    // A name that the connection knows as a view gets a view source; any other name is treated as
    // a collection.
    ReportSource source = connection.findView(database.getName(), collection) != null
        ? ReportSource.forView(connection, true, database.getName(), collection)
        : ReportSource.forCollection(connection, true, database.getName(), collection);
    source.setQuery(query);
    source.setProjection(projection);
    // Document.parse throws if the query or sort is not valid JSON, and then no report is opened.
    Document definition = new Document("name", name).append("query", Document.parse(query)).append("sort", Document.parse(sort))
        .append("skip", skip).append("limit", limit).append("template", template).append("format", format).append("schedule", schedule);
    // The dispatcher is made once, on first use, and then kept by the window.
    if (appWindow.getReportDispatcher() == null) {
      appWindow.setReportDispatcher(new ReportDispatcher());
    }
    appWindow.getReportDispatcher().open(new Report(source, definition), name, appWindow.getTabs());
  }

  /** Drops the selected databases, collections and indexes. */
  public void deleteNodes(List<? extends DataSourceNode> nodes) {
    // The names are joined before the check, but an empty selection still returns without a
    // dialog.
    String names = nodes.stream().map(DataSourceNode::getName).collect(Collectors.joining(", "));
    if (nodes.isEmpty() || !MessageDialogs.confirm(appWindow.getShell(), "Drop", "Drop " + names + "?\n\nThis operation cannot be undone.", "Drop")) {
      return;
    }
    List<Object> indexes = new ArrayList<>();
    List<CollectionNode> collections = new ArrayList<>();
    // The nodes are sorted by kind: databases are dropped as soon as they are met, collections are
    // dropped after the loop, and indexes go to one task; nodes of any other kind are ignored.
    for (DataSourceNode node : nodes) {
      if (node instanceof IndexNode) {
        indexes.add(node);
      } else if (node instanceof CollectionNode) {
        collections.add((CollectionNode) node);
      } else if (node instanceof DatabaseNode) {
        DatabaseNode db = (DatabaseNode) node;
        runOnServer("Drop Database", () -> db.getConnection().getDatabase(db.getName()).drop(), () -> appWindow.reloadDatabase(db.getConnection(), db.getName()));
      }
    }
    for (CollectionNode c : collections) {
      // Each collection is dropped on its own, and the tree forgets it only after its drop
      // succeeded.
      runOnServer("Drop Collection", () -> collection(c).getCollection(c.getName()).drop(), () -> onCollectionsDropped(List.of(c)));
    }
    if (!indexes.isEmpty()) {
      List<Object> dropped = new CopyOnWriteArrayList<>();
      // The same copy-on-write list is handed to the drop task and to the refresh task.
      TaskExecutor.execute(new IndexDropTask(this, indexes, dropped), appWindow.getShell().getDisplay(), new IndexRefreshTask(this, dropped));
    }
  }

  /** Hides or unhides the selected indexes (collMod). */
  public void setIndexesHidden(List<? extends DataSourceNode> nodes, boolean hidden) {
    for (DataSourceNode node : nodes) {
      if (node instanceof IndexNode) {
        IndexNode index = (IndexNode) node;
        CollectionNode c = index.getParentFolder().getCollection();
        // The collMod command with an index name and a hidden flag hides or unhides that index;
        // the same title, "Hide Index", is used for both.
        Document cmd = new Document("collMod", c.getName()).append("index", new Document("name", index.getIndexName()).append("hidden", hidden));
        // After success the collection's view and its tree node are both reloaded, so they show
        // the new hidden state.
        runOnServer("Hide Index", () -> collection(c).runCommand(cmd), () -> {
          appWindow.refreshItem(c);
          appWindow.getConnectionTree().reloadNode(c);
        });
      }
    }
  }

  /** Reloads the databases of dropped collections and buckets, so the tree no longer shows them. */
  public void onCollectionsDropped(List<? extends DataSourceNode> dropped) {
    dropped.forEach(n -> {
      // The connection's cached entry is forgotten before the reload, and the database is reloaded
      // once per dropped node, even when several nodes are in the same database.
      n.getConnection().forgetCollection(n.getDatabaseName(), n.getName());
      appWindow.reloadDatabase(n.getConnection(), n.getDatabaseName());
    });
  }

  /**
   * Returns the database holding the node, not a collection.
   */
  private static MongoDatabase collection(DataSourceNode node) {
    return node.getConnection().getDatabase(node.getDatabaseName());
  }

  /** Runs a server call off the UI thread, then the follow-up on it; a failure is shown. */
  private void runOnServer(String title, Runnable call, Runnable then) {
    // The shell is read on the calling thread, before the hand-off, and the error dialog later
    // uses it.
    Shell shell = appWindow.getShell();
    AppStartup.runOffloaded(() -> {
      try {
        call.run();
        // The follow-up is queued only when the call returned normally, so no tree update follows
        // a failed call.
        WidgetUtils.asyncExec(then);
      } catch (Exception e) {
        // Runnables can throw only unchecked exceptions, so this catches the call's runtime
        // failures and shows them on the UI thread.
        WidgetUtils.asyncExec((Runnable) () -> MessageDialogs.showError(shell, title, title + " failed", e));
      }
    });
  }

  // --- validation

  public void loadValidation(Connection3 conn, String db, String coll, Function<ValidatorInfo, Object> callback) {
    AppStartup.runOffloaded(() -> {
      ValidatorInfo info;
      try {
        Document found = conn.getDatabase(db).listCollections().filter(new Document("name", coll)).first();
        // A missing collection or a missing options field gives an empty document, and
        // ValidatorInfo.from turns that into no validator with the first level and action.
        info = ValidatorInfo.from(found == null ? new Document() : found.get("options", new Document()));
      } catch (Exception e) {
        // A failed read still reaches the callback, as an info that carries the error.
        info = ValidatorInfo.failed(e);
      }
      // Copied into an effectively final local, so the lambda below can capture it.
      ValidatorInfo result = info;
      WidgetUtils.asyncExec((Runnable) () -> callback.apply(result));
    });
  }

  public void saveValidation(Connection3 conn, String db, String coll, ValidatorInfo edited, Consumer<Throwable> done) {
    AppStartup.runOffloaded(() -> {
      Throwable error = null;
      try {
        // Sends the collMod command, which sets the validator, level and action of the collection
        // together.
        conn.getDatabase(db).runCommand(edited.toCollMod(coll));
      } catch (Exception e) {
        error = e;
      }
      Throwable result = error;
      // On the UI thread, done gets null after success and the exception after a failure.
      WidgetUtils.asyncExec((Runnable) () -> done.accept(result));
    });
  }

  // --- services

  public AppController getServices() {
    return this;
  }

  public AppController getRenderers() {
    return this;
  }

  /** The value as the shell writes it, for example ObjectId("...") or "text". */
  public Rendered renderFor(Object value) {
    // The value is wrapped under key "v" and written in shell mode; for example "text" gives {"v":
    // "text"}.
    String json = new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
    // The text between the first colon and the last closing brace is kept; for {"v": "text"} that
    // is "text" with its quotes. The key "v" has no colon in it, so the first colon is always the
    // one after the key.
    return new Rendered(json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim());
  }

  /** Opens the folder or file an export wrote. */
  public void openExportResult(Object path) {
    // The path is turned into text and launched, so the system opens it with the program it uses
    // for that file or folder.
    Program.launch(String.valueOf(path));
  }

  /** A task of the operations list was clicked: the tasks view is brought up to date. */
  public void notifyTask(Object taskId) {
    // Every view of the window is refreshed, whatever task id is passed.
    appWindow.refreshViews();
  }

  public void ensureUsersLoaded() {
    // Only valid after initialize has created the user service.
    userService.ensureLoaded();
  }

  public ExportManager getExportManager() {
    return exportManager;
  }

  public DataMaskingManager getDataMaskingManager() {
    return dataMaskingManager;
  }

  public ReschemaManager getReschemaManager() {
    return reschemaManager;
  }

  public SqlMigrationManager getSqlMigrationManager() {
    return sqlMigrationManager;
  }

  public ScriptJobManager getScriptJobManager() {
    return scriptJobManager;
  }

  public CopyManager getCopyManager() {
    return copyManager;
  }

  public ViewCopier getViewCopier() {
    return viewCopier;
  }

  public RoleManager getRoleManager() {
    return roleManager;
  }

  public UserService getUserService() {
    return userService;
  }

  public FunctionService getFunctionService() {
    return functionService;
  }

  public SchemaCache getSchemaCache() {
    return schemaCache;
  }
}
