package app.utils.connman;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;


import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import app.resourcetree.DropLocation;
import app.sharing.ResourceSync;
import app.sharing.ResourceType;
import jdbc.JdbcSession;
import t3.utils.NamedThread;
import t3.utils.connman.storage.ConnectionFileList;
import t3.utils.connman.storage.SharedConnectionTree;

/**
 * The saved SQL database connections: finds, saves and moves them, and opens JDBC sessions for
 * them with a progress dialog.
 */
public final class ProductLicense
{
	/**
	 * What a saved SQL connection has to offer to be opened
	 */
	public interface SqlConnectable
	{
		JdbcSession openSession() throws Exception;
	}

	private static final ProductLicense			INSTANCE	= new ProductLicense();

	private static final ListeningExecutorService	EXECUTOR	= MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(NamedThread.threadFactory("SQL connect")));

	private final ConnectionFileList			store		= new ConnectionFileList();

	private ProductLicense()
	{
	}

	public static ProductLicense getInstance()
	{
		return INSTANCE;
	}

	public ConnectionFileList getConnectionStore()
	{
		return store;
	}

	/**
	 * The SQL connections with the team folders they are shared in
	 */
	public SharedConnectionTree getGroupStore()
	{
		return new SharedConnectionTree(store, new ResourceSync(ResourceType.SQL_CONNECTION), ConnectionConfig::new);
	}

	public ConnectionItem findConnection(final UUID id)
	{
		return store.loadConnections().stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
	}

	public boolean hasConnection(final UUID id)
	{
		return findConnection(id) != null;
	}

	/**
	 * Adds the connection, or replaces the saved one with the same id
	 */
	public void save(final ConnectionItem connection)
	{
		store.updateConnections(map -> map.put(connection.getId(), connection));
	}

	/**
	 * Moves the rows into the target folder (ON) or next to the target row
	 */
	public void moveItems(final UUID targetId, final List<UUID> ids, final DropLocation location)
	{
		store.updateConnections(map -> {
			final ConnectionItem target = map.get(targetId);
			final UUID parent = location == DropLocation.ON || target == null ? targetId : target.getGroupId();
			ids.stream().map(map::get).filter(item -> item != null && !item.getId().equals(parent)).forEach(item -> item.setParentId(parent));
		});
	}

	/**
	 * Told by the connect dialog that a saved connection was opened: records when it was used
	 */
	public void onConnectionEvent(final Object connection)
	{
		if (connection instanceof ConnectionItem && hasConnection(((ConnectionItem) connection).getId()))
		{
			store.updateConnections(map -> map.get(((ConnectionItem) connection).getId()).setLastUsed(Instant.now()));
		}
	}

	/**
	 * Opens a session in the background while the factory's progress dialog shows; the future
	 * gives the session, or fails with the reason
	 */
	public ListenableFuture<JdbcSession> connect(final ConnectionItem settings, final ConnectionSource source, final ConnectDialogFactory factory)
	{
		if (!(settings instanceof SqlConnectable)) return null;
		final ProgressDialog dialog = factory.createDialog();
		dialog.setBlockOnOpen(false);
		dialog.open();
		return EXECUTOR.submit(() -> {
			dialog.print("Connecting to " + settings.getName() + "...");
			try
			{
				final JdbcSession session = ((SqlConnectable) settings).openSession();
				if (factory.getListener() != null) factory.getListener().connectionChanged(settings);
				dialog.flush();
				return session;
			}
			catch (final Exception e)
			{
				dialog.log("Failed to connect to " + settings.getName() + ": " + e.getMessage(), true, e, false);
				dialog.flush();
				throw e;
			}
		});
	}
}
