package app.utils.connman;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.connection.ClusterConnectionMode;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.sharing.ResourceSync;
import app.sharing.ResourceType;
import app.eldanex.gui.AppWindow;
import t3.utils.connman.hosts.HostParseException;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.connman.cache.ConnectionCache;
import t3.utils.connman.connector.Connector;
import t3.utils.connman.storage.ConnectionList;
import t3.utils.connman.storage.LegacyConnectionList;
import t3.utils.connman.storage.SharedConnectionTree;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.Feature;
import t3.utils.NamedThread;
import t3.utils.shortcuts.Action2;
import t3.utils.analytics.ActivityLogger;
import t3.utils.gui.dialogs.AuthDialogType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gates.ToggleGate;

/**
 * ConnectionManager helps in editing connections as well as managing the lifecycle of the
 * connection. This connection manager follows the singleton pattern to make sure that all
 * connection activities are controlled by a single instance of the connection manager.
 */
public final class ConnectionManager extends ConnectionManagerBase implements ConnectionResolver {
    /** The maximum number of recent connections that can be shown in the tree */
    public static final int MAX_RECENT_CONNECTIONS = 8;

    /**
     * Nine quick-connect slots, in order.
     */
    public static final List<Action2> QUICK_CONNECT_ACTIONS = List.of(
            Action2.QUICK_CONNECT_1, Action2.QUICK_CONNECT_2, Action2.QUICK_CONNECT_3,
            Action2.QUICK_CONNECT_4, Action2.QUICK_CONNECT_5, Action2.QUICK_CONNECT_6,
            Action2.QUICK_CONNECT_7, Action2.QUICK_CONNECT_8, Action2.QUICK_CONNECT_9
    );


    /** The connection manager dialog */
    private ConnectionDialog connectionDialog = null;
    /** The connector used to open, refresh and close connections */
    protected final Connector connector;
    /** The connection list */
    private final LegacyConnectionList connectionStore = new LegacyConnectionList(false);
    private final List<ConnectionFilter> filters;

    /** The connection manager instance */
    private static ConnectionManager instance;
    /** The shared cache */
    private ConnectionCache cache;

    /**
     * Creates a new ConnectionManager instance.
     */
    private ConnectionManager() {
        // create a new Connector instance
        connector = Connector.getInstance();
        cache = new ConnectionCache();

        store = new SharedConnectionTree(connectionStore,
                new ResourceSync(ResourceType.MONGODB_CONNECTION), ConnectionConfig::new);

        // The activity logger is given this instance while it is still being constructed.
        ActivityLogger.INSTANCE.setConnectionManager(this);

        // Notify the keys and names registry of known connections
        Set<String> knownKeys = getConnectionStore().loadConnections().stream()
                .map(ConnectionItem::getKey)
                .collect(Collectors.toSet());

        knownKeys.addAll(ProductLicense.getInstance().getConnectionStore().loadConnections().stream()
                .map(ConnectionItem::getKey)
                .collect(Collectors.toSet()));

        KnownKeys.register(knownKeys);
        KnownNames.register(knownKeys);

        filters = List.of(new ConnectionFilter());
    }

    /**
     * Returns the singleton connection manager instance.
     * @return the connection manager instance
     */
    public static ConnectionManager getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    @Override
    public List<ConnectionFilter> getFilters() {
        return filters;
    }

    @Override
    protected List<ConnectionConfig> filterVisible(List<ConnectionConfig> items) {
        // Enterprise licences see every connection. Other licences have enterprise-only
        // connections filtered out.
        if (AppInfo.getLicense().isEnterprise()) {
            return items;
        }
        return items.stream()
                .filter(connection -> !connection.requiresEnterprise())
                .collect(Collectors.toList());
    }

    /**
     * Resets the visible connections info count.
     */
    public void resetVisibleCount() {
        // Skips the settings write when the count is already 0.
        if (AppSettings.getInstance().getRecentConnectionCount() == 0) return;
        AppSettings.getInstance().setRecentConnectionCount(0);
        AppSettings.getInstance().save();
    }

    /**
     * Returns the connection list stored in preferences.
     * @return the connection list
     */
    public LegacyConnectionList getConnectionStore() {
        return connectionStore;
    }

    /**
     * Returns the connection dialog.
     * @return the connection dialog
     */
    public ConnectionDialog getConnectionDialog() {
        return connectionDialog;
    }

    @Override
    protected void prepareWindow(Shell shell, SqlOperation operation) {
        connectionDialog = new ConnectionDialog(shell, this);
    }

    @Override
    protected void closeConnectionWindow() {
        connectionDialog = null;
    }

    public void closeConnection(Connection3 connection) {
        if (connection == null) return;
        connection.prepareClose();
        Logger.debug("closing connection " + connection.getConnectionName());
        connector.close(connection);
    }

    /**
     * Refreshes a connection asynchronously.
     * @param connection the connection to refresh
     * @param statusLogger the status logger to use
     * @param listener the connection refresh listener to call when the refresh is completed
     */
    public void refreshConnection(final Connection3 connection,
                                  final StatusLogger statusLogger,
                                  final ConnectionRefreshListener listener) {
        refreshConnection(connection, statusLogger, listener, null);
    }

    /**
     * Refreshes a connection asynchronously. If the connection cannot be refreshed, a new
     * connection is opened for its configuration.
     * @param connection the connection to refresh
     * @param statusLogger the status logger to use
     * @param listener the connection refresh listener to call when the refresh has completed
     * @param task a task to run after the refresh completes
     */
    public void refreshConnection(final Connection3 connection,
                                  final StatusLogger statusLogger,
                                  final ConnectionRefreshListener listener,
                                  final Runnable task) {
        // create the worker thread
        Runnable refreshTask = () -> {
            boolean refreshed;
            try {
                refreshed = connector.refresh(connection, false);
            } catch (ConnectionException ex) {
                refreshed = false;
            }

            Connection3 result = null;
            if (!refreshed) {
                // When a refresh fails or throws, a fresh connection is opened from the same
                // config. The listener then receives the original connection plus the new one, or
                // null if that also failed.
                result = connectSilently(connection.getConfig(), statusLogger, null);
            }
            result = refreshed ? connection : result;

            // now we notify everyone that we are done
            final Connection3 closure = result;
            // The listener and the follow-up task run on the UI thread, after the refresh worker
            // has finished.
            Display.getDefault().asyncExec(() -> {
                listener.connectionRefreshed(connection, closure);
                if (task != null) task.run();
            });
        };

        // finally start the worker thread
        new NamedThread(refreshTask, "ConnectionManager::refreshTask").start();
    }

    public Connector getConnector() {
        return connector;
    }

    /**
     * Returns the connection cache reference
     * @return the cache instance reference
     */
    public ConnectionCache getCache() {
        return cache;
    }

    /**
     * Connect a preferences connection by id.
     * @param connectionId the id of the connection to connect
     * @param shell the parent shell, to use in error messages, etc
     * @param listener the ConnectionRefreshListener to be notified of completion
     */
    public void connectById(UUID connectionId,
                            Shell shell,
                            ConnectionRefreshListener listener) {
        ConnectionConfig connection = null;
        ConnectionConfig savedConnection = resolveConnection(connectionId);
        // If the saved connection is missing or its credential prompt is cancelled, the connect
        // dialog is opened instead, and its result is passed to the listener.
        if (savedConnection != null) {
            connection = prepareConnection(savedConnection, shell);
        }

        // If a requested saved connection is not found or was cancelled, connect through the dialog
        if (connection == null) {
            listener.connectionRefreshed(null, pickConnection(shell));
            return;
        }

        Runnable connectTask = createConnectTask(connection, null, shell, listener);
        new NamedThread(connectTask, "ConnectionManager::connectTask").start();
    }
    
    /**
     * Creates, but does not start, a connection task.
     * @param connection the ConnectionConfig to use to create the connection
     * @param status the existing connection, if any
     * @param shell the parent shell
     * @param listener the connection refresh listener to call when done.
     * @return the task that can be started in a new thread.
     */
    private Runnable createConnectTask(ConnectionConfig connection,
                                       Connection3 status,
                                       Shell shell,
                                       ConnectionRefreshListener listener) {
        return new ConnectionLoader(this, shell, connection, listener, status);
    }

    /**
     * Returns the connection with the specified unique id.
     * @param id the id of stored connection to retrieve
     * @return the matching connection, or <code>null</code> if there is
     * no connection with the specified id
     */
    @Override
    public ConnectionConfig resolveConnection(UUID id) {
        List<ConnectionConfig> connections = getConnections();
        for (ConnectionConfig candidate : connections) {
            if ((id == null && candidate.getId() == null) || candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Initiates a connection and returns the pending result. It is up to the caller to
     * do something with the pending connection status, log errors or show returned errors,
     * and close or use the resultant connection.
     * @param config the ConnectionConfig to connect
     * @param source the ConnectionSource
     * @param logger the StatusLogger to use
     * @return the scheduled connection result
     */
    public ListenableFuture openConnection(ConnectionConfig config,
                                           ConnectionSource source,
                                           StatusLogger logger) {
        return openConnection(config, source, logger, null);
    }

    /**
     * Initiates a connection and returns the pending result. It is up to the caller to
     * do something with the pending connection status, log errors or show returned errors,
     * and close or use the resultant connection.
     * @param config the ConnectionConfig to connect
     * @param source the ConnectionSource
     * @param logger the StatusLogger to use
     * @param hostFilter the host/port to pass on to the connector
     * @return the scheduled connection result
     */
    public ListenableFuture openConnection(ConnectionConfig config,
                                           ConnectionSource source,
                                           StatusLogger logger,
                                           HostPort hostFilter) {
        // Activity is logged before any check, so it is recorded even when the shell lookup throws
        // or the connect is refused or cancelled.
        ActivityLogger.INSTANCE.logConnected(config, source);
        Shell shell = getShell();
        if (shell == null) {
            throw new NullPointerException("Failed to select a parent shell.");
        }

        // Test connections skip both the enterprise feature check and the recent-connection
        // counter.
        if (!source.equals(ConnectionSource.TEST_CONNECTION) && config.requiresEnterprise() &&
                !AppInfo.checkFeature(getShell(), Feature.ENTERPRISE_URI)) {
            return null;
        }
        ConnectionConfig connection = prepareConnection(config, shell);
        if (connection == null) return null;

        // If the connection is not a test, and it's not already visible, we update
        // the recent counter

        if (!source.equals(ConnectionSource.TEST_CONNECTION)) {
            Collection<?> visibleItems = AppWindow.getInstance().getController().getVisibleItems();
            // The recent counter is only bumped for connections not already shown among the
            // visible items.
            if (!visibleItems.contains(connection)) {
                incrementVisibleCount();
            }
        }

        // The prepared copy is what connects; the caller's config is never used directly.
        return submitCallable(() -> connectSilently(connection, logger, hostFilter));
    }


    /**
     * Connects to the specified connection in cluster mode, so that the members of the
     * replica set are discovered.
     * @param config the ConnectionConfig with the seed servers or the seedlist to use
     * @param logger the StatusLogger to use
     * @return a scheduled connection result
     */
    @Override
    ListenableFuture discoverReplicaSet(ConnectionConfig config, StatusLogger logger) {
        Shell shell = getShell();
        if (null == shell) {
            Logger.error("Failed to select a parent shell.");
            return null;
        }

        if (config.getType() == ConnectionType.STANDARD && config.getSeeds().isEmpty()) {
            MessageDialog.openInformation(shell, "Replica Set Discovery",
                    "The Replica Set Member Discovery feature needs at least one seed server to work.\n\n"
                    + "Please add at least one replica set member to the list.");
            return null;
        } else if (config.getType() == ConnectionType.SRV && config.getSrvHost().isEmpty()) {
            MessageDialog.openInformation(shell, "Replica Set Discovery",
                    "The Replica Set Member Discovery feature needs seedlist server to work.\n\n"
                            + "Please add seedlist server in the textbox.");
            return null;
        }

        ConnectionConfig connection = prepareConnection(config, shell);
        if (connection == null) return null;
        // MULTIPLE mode makes the driver treat the seeds as a cluster and discover the other
        // replica-set members. It is set on the prepared copy only.
        connection.setClusterMode(ClusterConnectionMode.MULTIPLE);

        return submitCallable(() -> {
            Connection3 status;
            try {
                // Unlike a normal connect, discovery does not mark the connection as used.
                status = connectWithTracker(connection, logger, null);
            } catch (ConnectionException ex) {
                return null;
            }
            return closeIfInterrupted(status);
        });
    }

    /**
     * Copies a saved connection and prompts for the credentials that are not stored with it.
     * @param savedConnection the saved connection to authenticate
     * @param shell the parent shell
     * @return an authenticated ConnectionConfig, or <code>null</code> if cancelled.
     */
    public ConnectionConfig prepareConnection(ConnectionConfig savedConnection, Shell shell) {
        return prepareConnection(savedConnection, shell, false);
    }

    /**
     * Copies a saved connection and prompts for the credentials that are not stored with it.
     * @param savedConnection the saved connection to authenticate
     * @param shell the parent shell
     * @param headless <code>true</code> to suppress the UI
     * @return an authenticated ConnectionConfig, or <code>null</code> if cancelled.
     */
    public ConnectionConfig prepareConnection(ConnectionConfig savedConnection, Shell shell, boolean headless) {
        // set the credentials if they are not set
        boolean noAuth = !savedConnection.getAuthSettings().isSet();
        // True when no client-certificate password is stored. Together with the TLS and
        // client-certificate checks below, it decides whether the certificate password is asked
        // for.
        boolean noSsl = !savedConnection.clientCertPassword.isSet();

        // All prompting writes into this copy, so the saved connection never receives the entered
        // credentials.
        ConnectionConfig result = new ConnectionConfig(savedConnection);

        // A true result from validate aborts the connect.
        if (ConnectionConfig.validate(result, shell)) return null;

        // If the connection is not already authenticated, prompt for credentials
        if (noAuth) {
            // In headless mode, any connection that would need a prompt is refused (null) rather
            // than shown a dialog.
            if (headless) return null;
            // Only LDAP, SHA1, SHA256 and MONGODB_AWS prompt here. Any other auth method continues
            // without credentials.
            switch (savedConnection.getAuthenticationMode()) {
                case LDAP: {
                    String heading = "Authentication: LDAP";
                    String msg = String.format("Please provide the authentication details to connect to your MongoDB database." +
                                    "%nThey will be used to connect to:%n%n%s%n",
                            savedConnection.getHosts().isEmpty()
                                    ? ""
                                    : savedConnection.getHosts().get(0));
                    // promptCredentials returning true means the prompt was cancelled, so the
                    // connect is abandoned.
                    if (ConnectionConfig.promptCredentials(shell, heading, msg, savedConnection,
                            v -> result.setPassword(v, false),
                            result::setUsername,
                            AuthDialogType.USER_AND_PASSWORD)) return null;
                    break;
                }
                case SHA1:
                case SHA256:  {
                    String auth_db_heading = "Authentication: Database";
                    String msg = String.format("Please provide the authentication details to connect to your MongoDB server."
                                    + "%nThey will be used to connect to:%n%nServer: %s%nDatabase: %s%n",
                            savedConnection.getHosts().isEmpty()
                                    ? ""
                                    : savedConnection.getHosts().get(0), savedConnection.getDatabase());
                    if (ConnectionConfig.promptCredentials(shell, auth_db_heading, msg, savedConnection,
                            v -> result.setPassword(v, false),
                            result::setUsername,
                            AuthDialogType.USER_AND_PASSWORD)) return null;
                    break;
                }
                case MONGODB_AWS: {
                    String heading = "Authentication: AWS Identity and Access Management (IAM)";
                    String msg = String.format("Please provide the authentication details to connect to your MongoDB database."
                                    + "%nThey will be used to connect to:%n%n%s%n",
                            savedConnection.getHosts().isEmpty()
                                    ? ""
                                    : savedConnection.getHosts().get(0));
                    if (ConnectionConfig.promptCredentials(shell, heading, msg, savedConnection,
                            v -> result.setPassword(v, false),
                            result::setUsername,
                            AuthDialogType.MONGODB_AWS)) return null;
                    break;
                }
            }
        }

        if (savedConnection.isSslEnabled() && savedConnection.isClientCertEnabled()
                && noSsl) {
            // With no certificate path there is nothing to unlock, so no prompt is shown.
            if (!Strings.isNullOrEmpty(savedConnection.getClientCertPath())) {
                if (headless) return null;
                String heading = "SSL - Client-side Certificate";
                String msg = String.format("Please provide the authentication details for your Client Certificate."
                                + "%n%nClient Certificate: %s%n%nYour Client Certificate will be used to connect to:%n%s%n",
                        savedConnection.getClientCertPath(), savedConnection.getHosts().isEmpty()
                                ? ""
                                : savedConnection.getHosts().get(0));
                if (ConnectionConfig.promptCredentials(shell, heading, msg, savedConnection,
                        v -> result.setCertificatePassword(v, false),
                        v -> { },
                        AuthDialogType.CLIENT_CERTIFICATE)) return null;
            }
        }

        // Keep the key of the saved connection
        result.setKey(savedConnection.getKey());

        return result;
    }

    /**
     * Prompts for a new connection in the specified parent folder.
     * @param parentId the parent connection group's id
     * @return the created ConnectionConfig, or <code>null</code> if cancelled
     */
    ConnectionConfig createConfigFor(UUID parentId) {
        ConnectionConfig result = new ConnectionConfig();
        result.setParentId(parentId);
        return createConnection(result, false, -1);
    }

    @Override
    public ListenableFuture startConnection(UUID key,
                                            Shell parentShell,
                                            ConnectionSource source) {
        // Find and validate the saved connection
        ConnectionConfig saved = resolveConnection(key);

        if (saved == null) return null;

        // Prompt for credentials and connect
        ProgressDialog progressDialog = createProgressDialog(parentShell);
        progressDialog.setConnection(saved);
        progressDialog.setShowResult(false);
        // Only supported by Enterprise and only if the connection specifies it
        final boolean lockIfRequired = AppInfo.hasFeature(Feature.READ_ONLY_LOCK) && saved.isReadOnly();
        progressDialog.setLocked(LockState.of(lockIfRequired));

        ListenableFuture future = openConnection(saved, source, progressDialog);

        // With no future the connect was refused or cancelled, so any connect still in progress is
        // cancelled.
        if (future == null) {
            if (hasPendingTasks()) {
                reset();
            }
        } else {
            progressDialog.setBlockOnOpen(true);
            // Blocks until the progress dialog closes. A non-zero result means the user cancelled,
            // and null is returned. Cancelling also triggers cancelConnecting through the dialog's
            // onCancel hook.
            final int result = progressDialog.open();
            if (0 != result) {  // User Cancelled the Progress Dialog
                return null;
            }
        }
        return future;
    }


    @Override
    public boolean editConnection(UUID key, List<String> folders) {
        ConnectionConfig connection = (ConnectionConfig) findById(key);
        if (null == connection) return false;

        // Captured before the panel runs, so replaceConnection can locate the connection in its
        // original parent.
        UUID oldParentId = connection.getGroupId();

        ResultsPanel panel = new ResultsPanel(getShell(), this);
        panel.setTitle("Edit Connection");
        try {
            panel.setConnection(connection);
        } catch (IllegalArgumentException e) {
            MessageDialogs.showError(getShell(), "Error", e);
            return false;
        }

        panel.setFolders(folders);
        // A one-element array, so the validator lambda can report its decision back to this
        // method.
        boolean[] isNew = new boolean[1];
        // Runs when the user tries to save. Editing a connection that is open in the tree is only
        // allowed as "save as new". Declining that offer rejects the save, and accepting it sets
        // isNew for the code below.
        panel.setSaveValidator(() -> {
            boolean isUsed = AppWindow.getInstance().getController().isConnectionOpen(connection.getId());
            boolean isCancelled = isUsed && !isSameConnection(connection, panel.getResult());

            if (isCancelled) {
                if (!MessageDialogs.confirm(getShell(),
                        "Connection currently in use",
                        "Changes to a connection cannot be saved while the connection is open in the "
                                + "connections tree. Do you wish to save the changes as a new connection "
                                + "instead?",
                        "Save as new connection")) return false;
                isNew[0] = true;
            } else {
                isNew[0] = false;
            }
            return true;
        });

        // If the panel is cancelled, record it and return
        if (0 != panel.open()) {
            if (ToggleGate.isAuditEnabled()) {
                AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager", panel.getResult().getName(), "Edit", false);
            }
            return false;
        }

        ConnectionConfig result = panel.getResult();
        panel.applyChanges();

        // If the passed in connection's color has been modified, reset it.
        if (panel.isColorChanged()) {
            Logger.debug("resetting connection color");
            connection.getAppearance().reset();
        }

        if (isNew[0]) {

            Set<String> names = getConnections().stream()
                    .map(ConnectionItem::getName)
                    .collect(Collectors.toSet());

            String newName = result.getName();
            int i = 1;
            // Appends an increasing counter until the name is unused. Example: if "Prod" and "Prod
            // (1)" exist, the copy becomes "Prod (2)".
            while (names.contains(newName)) {
                newName = String.format("%s (%d)", result.getName(), i++);
            }

            result.setName(newName);
            insertItem(result, -1);

            if (ToggleGate.isAuditEnabled()) {
                AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager",
                        panel.getResult().getName(), "New Connection", true);
            }

            return true;

        } else {

            // Take over the group id of the edited connection as parent id
            result.setParentId(connection.getGroupId());

            if (ToggleGate.isAuditEnabled()) {
                AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager",
                        panel.getResult().getName(), "Edit", true);
            }

            // Propagate the changes
            return reparent(result, key, oldParentId);
        }
    }

    /**
     * Compares two configs while ignoring fields that don't change how the connection behaves: id,
     * parent id, color, key, lastUsed and the hidden flag. Only auth, SSH, proxy, read preference
     * and details count.
     */
    private static boolean isSameConnection(ConnectionConfig first, ConnectionConfig second) {
        // Use copies for editing so we don't change the source connections
        first = new ConnectionConfig(first);
        second = new ConnectionConfig(second);

        // Id and parent id are not included
        second.setId(first.getId());
        second.setParentId(first.getGroupId());
        // Ignore color and key
        second.getAppearance().reset();
        second.colors.putAll(first.colors);
        second.setKey(first.getKey());
        // Ignore lastUsed
        first.setLastUsed(null);
        second.setLastUsed(null);

        AuthenticationSettings firstAuth = first.getAuthSettings();
        AuthenticationSettings secondAuth = second.getAuthSettings();
        if (!firstAuth.equals(secondAuth)) return false;

        SshSettings firstSsh = first.getSshSettings();
        SshSettings secondSsh = second.getSshSettings();
        if (!firstSsh.equals(secondSsh)) return false;

        ProxySettings firstProxy = first.getProxySettings();
        ProxySettings secondProxy = second.getProxySettings();
        if (!firstProxy.equals(secondProxy)) return false;

        ReadPreferenceSettings firstPref = first.getReadPreferenceSettings();
        ReadPreferenceSettings secondPref = second.getReadPreferenceSettings();
        if (!firstPref.equals(secondPref)) return false;

        first.setHidden(false);
        second.setHidden(false);
        try {
            return first.getDetails().equals(second.getDetails());
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Duplicates a connection
     * @param connectionId the id of the connection to duplicate
     */
    @Override
    void duplicateConnection(UUID connectionId) {
        ConnectionConfig connection = null;
        List<ConnectionConfig> connections = getConnections();
        for (ConnectionConfig c : connections) {
            if (connectionId.equals(c.getId())) {
                connection = c;
                break;
            }
        }

        if (null == connection) return;
        // Inserts the copy directly after the original.
        int index = connections.indexOf(connection) + 1;
        insertCopy(connection, index);
    }

    /**
     * Creates a copy of the specified ConnectionConfig instance with a new id and lets the
     * user edit it before it is inserted.
     * @param connection the connection to copy
     * @param index the position at which the copy is inserted
     */
    protected void insertCopy(ConnectionConfig connection, int index) {
        ConnectionConfig copy = new ConnectionConfig(connection);
        // The copy gets a new random id so it cannot collide with the original.
        copy.setId(UUID.randomUUID());  // Ensure ids are unique
        copy.setName("Copy of " + copy.getName());
        createConnection(copy, true, index);
    }

    private ConnectionConfig createConnection(ConnectionConfig base, boolean isDuplicate, int index) {

        String enteredName = null;
        // New connections ask for a name first; cancelling that prompt creates nothing. Duplicates
        // keep their "Copy of" name and skip the prompt.
        if (!isDuplicate) {
            NamePromptDialog namePromptDialog = new NamePromptDialog(getShell());
            if (namePromptDialog.open() != Window.OK) return null;
            enteredName = namePromptDialog.getEnteredName();
        }

        ResultsPanel panel = new ResultsPanel(getShell(), this, enteredName);
        panel.setTitle("New Connection");
        panel.setFolders(getConnectionDialog().getFolders());
        panel.setConnection(base);
        ConnectionConfig result = base;

        int oldCount = getConnections().size();
        // A result of 0 from the panel means it was confirmed. Any other value leaves the
        // connection list unchanged and makes this method return null.
        boolean isCreated = 0 == panel.open();
        if (isCreated) {
            result = panel.getResult();
            panel.applyChanges();

            // If items were created and the last one is this connection's parent, insert them
            List<ConnectionConfig> created = panel.getCreated();
            if (!created.isEmpty()) {
                if (result.getGroupId() == created.get(created.size() - 1).getId()) {
                    insertItems(-1, created.toArray(new ConnectionItem[0]));
                }
            }

            // Adjust the insertion index by the change in the number of connections
            int newIndex = index < 0 ? index : index - (oldCount - getConnections().size());

            // A duplicate moved to a different folder no longer belongs next to its original, so
            // it falls back to -1, the same index used for new connections.
            if (isDuplicate && !Objects.equals(base.getGroupId(), result.getGroupId())) {
                newIndex = -1;
            }

            insertItem(result, newIndex);
        }

        if (ToggleGate.isAuditEnabled()) {
            AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager",
                    result.getName(), isDuplicate ? "Duplicate" : "New Connection", isCreated);
        }

        return isCreated ? result : null;
    }

    void createConnectionFrom(ConnectionConfig connection, ConnectionSettings settings) {
        ResultsPanel panel = new ResultsPanel(getShell(), getInstance());
        panel.setTitle("New Connection");
        panel.setFolders(getConnectionDialog().getFolders());
        panel.setInitialValues(connection, settings);

        if (0 != panel.open()) {  // User cancelled
            if (ToggleGate.isAuditEnabled()) {
                AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager", connection.getName(),
                        "New Connection", false);
            }
            return;
        }

        ConnectionConfig result = panel.getResult();
        panel.applyChanges();

        // If items were created and the last one is this connection's parent, add them
        List<ConnectionConfig> created = panel.getCreated();
        if (!created.isEmpty()) {
            if (result.getGroupId() == created.get(created.size() - 1).getId()) {
                insertItems(-1, created.toArray(new ConnectionItem[0]));
            }
        }

        insertItem(result, -1);

        if (ToggleGate.isAuditEnabled()) {
            AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager", result.getName(), "New Connection", true);
        }
    }


    /**
     * Returns a new connection configuration instance.
     * @return the new ConnectionConfig instance
     */
    protected ConnectionConfig newConnectionConfig() {
        return new ConnectionConfig();
    }

    /**
     * Parses a connection string.
     * @param connectionString the string to parse
     * @return the parsed result
     */
    @Override
    Pair<HostPort, String> parseConnectionString(String connectionString)
            throws HostParseException {
        return ConnectionStringParser.parse(connectionString);
    }

    /**
     * Parses a list of hosts and returns a list of HostPorts corresponding to
     * all specified hosts.
     * @param hosts the list of hosts to parse
     * @return a List of HostPort instances created from the parsed hosts
     */
    @Override
    List<HostPort> parseHosts(String hosts) {
        return ConnectionStringParser.splitHosts(hosts);
    }

    /**
     * Finds a connection with the specified id.
     * @param connId the id of the connection to find
     * @return the matching ConnectionConfig, if found; <code>null</code> if not found
     */
    @Override
    public ConnectionConfig findConnection(UUID connId) {
        return (ConnectionConfig) findById(connId);
    }

    /**
     * Creates a connection string that represents the specified ConnectionConfig instance.
     * The flags are passed on to ConnectionStringParser.format.
     * @param connection the connection to be formatted
     * @return a connection string that represents the specified connection
     */
    @Override
    String formatConnection(ConnectionConfig connection, boolean hidePwd, boolean hideUser,
                            boolean useDb, boolean tunnel) {
        Function<UUID, ConnectionConfig> referenceResolver = this::findConnection;
        return ConnectionStringParser.format(connection, referenceResolver,
                hidePwd, hideUser, useDb, tunnel);
    }

    /**
     * Creates a connection string that represents the specified ConnectionConfig instances.
     * The flags are passed on to ConnectionStringParser.format.
     * @param connections the collection of connections to be formatted
     * @return a connection string that represents the specified connections
     */
    @Override
    String formatConnections(Collection<ConnectionConfig> connections,
                             boolean hidePwd, boolean hideUser,
                             boolean useDb, boolean tunnel) {
        Function<UUID, ConnectionConfig> referenceResolver = this::findConnection;

        return ConnectionStringParser.format(connections, referenceResolver,
                hidePwd, hideUser, useDb, tunnel);
    }

    @Override
    public boolean supportsFolders() {
        return true;
    }

    @Override
    public boolean supportsTags() {
        return true;
    }

    @Override
    public List<? extends ConnectionItem> getDefaults() {
        return DefaultSettings.getDefaults();
    }

    @Override
    public void resolveSrvConnections(List<ConnectionConfig> connections,
                                      boolean resolve, Shell shell,
                                      Consumer callback) {
        if (resolve) {
            List<ConnectionConfig> resolvedConnections = new ArrayList<>();
            AtomicInteger count = new AtomicInteger(connections.size());

            for (ConnectionConfig connection : connections) {
                if (connection.getType() == ConnectionType.SRV) {
                    // SRV entries are replaced by a STANDARD replica-set copy whose hosts are the
                    // discovered members. The caller's original config is left untouched, and the
                    // callback may run after this method has returned.
                    connection.discoverMembers(shell, this, result -> {
                        if (result.isSuccessful()) {
                            ConnectionConfig resolved = new ConnectionConfig(connection);
                            resolved.setKind(ConnectionKind.REPLICA_SET);
                            resolved.setType(ConnectionType.STANDARD);
                            List<HostPort> hosts = new ArrayList<>();
                            for (ReplicaMember member : result.getReplicaSet().getMembers()) {
                                hosts.add(new HostPort(member.getHost(), member.getPort()));
                            }
                            HostPort[] hostPorts = new HostPort[hosts.size()];
                            hosts.toArray(hostPorts);
                            resolved.setHosts(hostPorts);
                            resolvedConnections.add(resolved);
                            // The counter starts at the number of input connections and every
                            // branch, synchronous or from a discovery callback, decrements it
                            // once, so the success callback fires a single time after the last
                            // connection is accounted for. The list is passed on only if every
                            // connection made it into it; otherwise the callback gets null.
                            if (count.decrementAndGet() == 0) {
                                callback.accept(resolvedConnections.size() == connections.size()
                                        ? resolvedConnections
                                        : null);
                            }
                        } else {
                            // A failed discovery reports null right away, without waiting for the
                            // remaining connections.
                            if (count.getAndSet(-1) > 0) {
                                callback.accept(null);
                            }
                        }
                    });
                } else {
                    resolvedConnections.add(connection);
                    if (count.decrementAndGet() == 0) {
                        callback.accept(resolvedConnections.size() == connections.size()
                                ? resolvedConnections
                                : null);
                        break;
                    }
                }
            }
        } else {
            callback.accept(connections);
        }
    }

    private void incrementVisibleCount() {
        int count = AppSettings.getInstance().getRecentConnectionCount();
        // The counter saturates at MAX_RECENT_CONNECTIONS (8). Once it is at the cap, settings are
        // not saved again.
        if (count >= MAX_RECENT_CONNECTIONS) return;
        AppSettings.getInstance().setRecentConnectionCount(++count);
        AppSettings.getInstance().save();
    }

    private void markConnectionUsed(ConnectionConfig connection) {
        // Reads the stored list, stamps lastUsed on the entry with the same id, and writes the
        // whole list back.
        List<ConnectionConfig> connections = new ArrayList<>(getConnectionStore().loadConnections());

        for (ConnectionConfig candidate : connections) {
            if (candidate.getId().equals(connection.getId())) {
                candidate.setLastUsed(Instant.now());
                break;
            }
        }

        getConnectionStore().storeEach(connections);
    }

    @Override
    public void applyConnectionState(Action2 action, ConnectionConfig... connections) {
        // Every stored connection whose id matches one of the arguments gets the action. An empty
        // argument list changes nothing but still rewrites the store.
        List<ConnectionConfig> preferenceConnections = new ArrayList<>(getConnectionStore().loadConnections());

        for (ConnectionConfig candidate : preferenceConnections) {
            if (Arrays.stream(connections).map(ConnectionItem::getId).anyMatch(id -> id.equals(candidate.getId()))) {
                candidate.setQuickConnectShortcut(action);
            }
        }

        getConnectionStore().storeEach(preferenceConnections);
    }

    @Override
    protected void onVisibleChanged(List<ConnectionConfig> items) {
        // Nothing to adjust when no recent connections are counted.
        int count = AppSettings.getInstance().getRecentConnectionCount();
        if (count == 0) return;

        Collection<ConnectionConfig> visible = getVisibleConnections();
        // Each changed item that is already among the visible connections lowers the counter. It
        // stops at 0 so the counter never goes negative.
        for (ConnectionConfig item : items) {
            if (visible.contains(item)) {
                count--;
            }
            if (count == 0) {
                break;
            }
        }

        AppSettings.getInstance().setRecentConnectionCount(count);
        AppSettings.getInstance().save();
    }

    public Collection<ConnectionConfig> getVisibleConnections() {
        // The visible set is the first N sorted, licence-filtered connections, where N is the
        // stored recent count (at most MAX_RECENT_CONNECTIONS).
        return filterVisible(getConnectionStore().getSortedConnections()).stream()
                .limit(AppSettings.getInstance().getRecentConnectionCount())
                .collect(Collectors.toList());
    }

    public List<ConnectionConfig> getConnectionsByGroup(Action2 action) {
        return filterVisible(getConnectionStore().getSortedConnections()).stream()
                .filter(connection -> connection.getQuickConnectShortcut() == action)
                .collect(Collectors.toList());
    }

    private Connection3 connectSilently(ConnectionConfig config, StatusLogger logger, HostPort hostFilter) {
        // open the connection and mark it as used once connected
        Connection3 status = null;
        try {
            status = connectWithTracker(config, logger, hostFilter);
            // Only a successful connection updates lastUsed in the store. A ConnectionException is
            // swallowed and the caller receives null.
            if (status.isConnected()) {
                markConnectionUsed(status.getConfig());
                status.prepareClose();
                status.prepareOpen();
            }
        } catch (ConnectionException ignore) { }

        // Runs even after a failed connect. With a null status, closeConnection returns
        // immediately and null is returned.
        return closeIfInterrupted(status);
    }

    private Connection3 closeIfInterrupted(Connection3 status) {
        // The interrupt flag is only read, not cleared. If the worker was interrupted while
        // connecting, the result is closed instead of handed back, so nobody is left holding an
        // open connection.
        if (Thread.currentThread().isInterrupted()) {
            Logger.debug("Connection thread interrupted, closing {0}", status);

            // close the connection immediately
            try {
                closeConnection(status);
                status = null;
            } catch (Exception ex) {
                // If closing fails, the still-open status is returned rather than null.
                Logger.warn(ex);
            }
        }
        return status;
    }

    /**
     * Returns the connection having the specified name.
     * @param connectionName the name of the connection
     * @return the connection having the specified name
     * @throws ConnectionException
     */
    @Deprecated
    public Connection3 getConnectionByName(String connectionName) throws ConnectionException {
        ConnectionConfig connectionConfig = null;
        List<ConnectionConfig> connections = getConnections();
        for (ConnectionConfig candidate : connections) {
            // Returns the first connection whose name matches exactly; later connections with the
            // same name are never reached.
            if (candidate.getName().equals(connectionName)) {
                connectionConfig = candidate;
                break;
            }
        }
        if (connectionConfig == null) return null;

        return connectWith(connectionConfig);
    }

    /**
     * Connects using the specified ConnectionConfig instance.
     * @param connectionConfig the connection config to use
     * @return the opened connection
     * @throws ConnectionException
     */
    final Connection3 connectWith(ConnectionConfig connectionConfig) throws ConnectionException {
        return connector.connect(connectionConfig);
    }

    private Connection3 connectWithTracker(final ConnectionConfig connectionConfig,
                                               final StatusLogger statusLogger,
                                               final HostPort hostFilter) throws ConnectionException {
        StatusLogger logger = !shouldCreateDefaultLogger(statusLogger)
                ? statusLogger
                : createLogger(connectionConfig);

        // Only a ProgressDialog logger can show the read-only lock state. Other loggers are passed
        // through as they are.
        if (logger instanceof ProgressDialog){
            final boolean lockIfRequired = AppInfo.hasFeature(Feature.READ_ONLY_LOCK)
                && connectionConfig.isReadOnly();

            ((ProgressDialog) logger).setLocked(LockState.of(lockIfRequired));
        }

        return connector.connectWith(connectionConfig, logger, hostFilter);
    }

    private StatusLogger createLogger(ConnectionConfig connection) {
        Logger.warn("No progress tracker: Providing default ProgressTrackerDialog");
        StatusLogger logger = null;
        try {
            // If no shell or dialog can be created, the SWT error is logged and the connect
            // continues with a null logger.
            logger = createProgressDialog(getShell());
            ((ProgressDialog) logger).setConnection(connection);
        } catch (SWTException | SWTError ex) {
            Logger.error(ex, "Failed to get a Shell for a default ProgressTrackerDialog. ");
        }
        return logger;
    }

    private boolean shouldCreateDefaultLogger(StatusLogger logger) {
        return logger == null;
    }

    public ProgressDialog createProgressDialog(Shell shell) {

        ProgressDialog progressDialog = new ProgressDialog(shell);
        // Cancelling the progress dialog cancels the connect in progress.
        progressDialog.setOnCancel(() -> reset());
        return progressDialog;
    }

    /**
     * Lets the user select a connection and returns the selected connection.
     * @param shell the parent shell
     * @return the selected connection
     */
    public ConnectionConfig selectConnection(Shell shell) {
        try {
            connectionDialog = new ConnectionDialog(shell, this, DialogMode.SELECT);
            List<ConnectionConfig> configs = getConnections();
            // The first connection is preselected; with an empty list nothing is.
            connectionDialog.setConnections(configs, !configs.isEmpty() ? configs.get(0) : null);
            if (connectionDialog.open() != Window.OK) return null;

            return connectionDialog.getPicked();

        } finally {
            // Clears the dialog reference whether the user picked, cancelled or an exception was
            // thrown.
            closeConnectionWindow();
        }
    }

    @Override
    public ConnectionManagerDialog getConnectionWindow() {
        return getConnectionDialog();
    }

    @Override
    public ConnectionList getConnectionList() {
        return getConnectionStore();
    }

    @Override
    protected void addAt(ConnectionItem source, int newIndex) {
        insertCopy((ConnectionConfig) source, newIndex);
    }

    @Override
    protected ConnectionItem createConnection() {
        return newConnectionConfig();
    }

    @Override
    ConnectionItem createConnectionById(UUID parentId) {
        return createConfigFor(parentId);
    }

    @Override
    String formatItem(ConnectionItem result, boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel) {
        return formatConnection((ConnectionConfig) result, hidePwd, hideUser, useDb, tunnel);
    }

    @Override
    public Future connect(ConnectionItem connection, ConnectionSource source, StatusLogger logger) {
        return openConnection((ConnectionConfig) connection, source, logger);
    }

    @Override
    public void closeHandle(Connection3 handle) {
        closeConnection(handle);
    }

    /** Opens a connection without progress or prompts. */
    public Connection3 connect(ConnectionConfig config) throws ConnectionException {
        return connectWith(config);
    }

    /** The saved connection with the id, or null. */
    public ConnectionConfig getConnection(UUID id) {
        return resolveConnection(id);
    }

    public ConnectionItem find(UUID id) {
        return findById(id);
    }

    public boolean isKnown(UUID id) {
        return hasConnection(id);
    }

    /** The connection with the id that is open in the connection tree, or null. */
    public Connection3 getOpenConnection(UUID id) {
        return AppWindow.getInstance().getController().getConnection(id, false);
    }

    public SharedConnectionTree getGroupStore() {
        return getStore();
    }

    /** Saves a connection received from elsewhere: it replaces the saved one with its id, or is added. */
    public void save(ConnectionConfig connection) {
        if (!reparent(connection, connection.getId(), connection.getGroupId())) insertItem(connection, -1);
    }
}
