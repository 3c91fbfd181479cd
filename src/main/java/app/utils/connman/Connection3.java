package app.utils.connman;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerDescription;

import app.eldanex.gui.ObjectKind;
import t3.utils.DocumentConverter;
import t3.utils.NamedThread;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.MemberHostPort;
import t3.utils.document.Document2;
import t3.utils.opentree.IndexSpec;
import t3.utils.ssh.SshTunnel;

/**
 * An open connection to a MongoDB deployment: the driver client made from a saved connection,
 * the server version, and the names of databases, collections, views, buckets and indexes it has
 * loaded. The load methods return what is known and otherwise load in the background and call
 * back with the names.
 */
public class Connection3
{
	private static final ListeningExecutorService	LOADER			= MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(NamedThread.threadFactory("Connection loader")));

	private static final String						COLLECTIONS		= "collections";

	private static final String						SYSTEM			= "system";

	private static final String						BUCKETS			= "buckets";

	private static final String						TIME_SERIES		= "timeseries";

	private final ConnectionConfig					config;

	private final MongoClient						client;

	private final HostPort							hostFilter;

	private SshTunnel								tunnel;

	private volatile boolean						closed;

	private volatile boolean						ready;

	private ServerVersion							serverVersion;

	private boolean									serverVersionKnown;

	private String									currentUser;

	private final List<String>						databaseNames	= new CopyOnWriteArrayList<>();

	/** Names per database for each group: collections, system collections, buckets. */
	private final Map<String, Map<String, List<String>>>	names		= new ConcurrentHashMap<>();

	private final Map<String, List<ViewInfo>>		views			= new ConcurrentHashMap<>();

	private final Map<String, List<IndexSpec>>		indexes			= new ConcurrentHashMap<>();

	private final List<ConnectionListener>			listeners		= new CopyOnWriteArrayList<>();

	private final List<Runnable>					readyTasks		= new ArrayList<>();

	private final StatsService						statsService	= new StatsService();

	/**
	 * @param hostFilter the single server this connection is limited to, or null
	 * @param serverVersion the version the server reported, or null when it is not known
	 */
	public Connection3(final ConnectionConfig config, final MongoClient client, final HostPort hostFilter, final ServerVersion serverVersion,
			final String currentUser)
	{
		this.config = config;
		this.client = client;
		this.hostFilter = hostFilter;
		this.serverVersion = serverVersion == null ? ServerVersion.of(0, 0, 0) : serverVersion;
		this.serverVersionKnown = serverVersion != null;
		this.currentUser = currentUser;
	}

	public UUID getId()
	{
		return config.getId();
	}

	public ConnectionConfig getConfig()
	{
		return config;
	}

	public String getConnectionName()
	{
		return hostFilter == null ? config.getName() : config.getName() + " (" + hostFilter + ")";
	}

	public ConnectionItem.Appearance getAppearance()
	{
		return config.getAppearance();
	}

	/**
	 * The SSH tunnel the connection goes through, closed with it; null for none
	 */
	public void setTunnel(final SshTunnel tunnel)
	{
		this.tunnel = tunnel;
	}

	public MongoClient getMongoClient()
	{
		return client;
	}

	public MongoDatabase getDatabase(final String name)
	{
		return client.getDatabase(name);
	}

	public boolean isConnected()
	{
		return !closed;
	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Closes the driver client and the SSH tunnel and tells the listeners
	 */
	public void close()
	{
		if (closed) return;
		prepareClose();
		closed = true;
		client.close();
		if (tunnel != null) tunnel.close();
		listeners.forEach(l -> l.connectionChanged(this));
	}

	/**
	 * Stops the stats requests in progress and holds back whenReady tasks until prepareOpen
	 */
	public void prepareClose()
	{
		ready = false;
		statsService.cancelAll();
	}

	/**
	 * Marks the connection ready and runs the tasks that waited for it
	 */
	public void prepareOpen()
	{
		final List<Runnable> tasks;
		synchronized (readyTasks)
		{
			ready = true;
			tasks = new ArrayList<>(readyTasks);
			readyTasks.clear();
		}
		tasks.forEach(Runnable::run);
	}

	/**
	 * Runs the task now when the connection is ready, otherwise once it is
	 */
	public void whenReady(final Runnable task)
	{
		synchronized (readyTasks)
		{
			if (!ready)
			{
				readyTasks.add(task);
				return;
			}
		}
		task.run();
	}

	public void addListener(final ConnectionListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(final ConnectionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * True for a direct connection to one member of the saved connection's deployment
	 */
	public boolean isProxy()
	{
		return hostFilter != null;
	}

	public boolean isReplicaSet()
	{
		return client.getClusterDescription().getType() == ClusterType.REPLICA_SET;
	}

	public ClusterConnectionMode getClusterConnectionMode()
	{
		return hostFilter != null ? ClusterConnectionMode.SINGLE : config.getClusterMode();
	}

	/**
	 * The servers: those the driver found in the deployment (as MemberHostPort; through the SSH
	 * tunnel the servers its ports lead to), or the configured ones while none are known
	 */
	public List<HostPort> getHosts()
	{
		if (hostFilter != null) return List.of(hostFilter);
		final List<HostPort> found = client.getClusterDescription().getServerDescriptions().stream()
				.map(ServerDescription::getAddress)
				.map(a -> tunnel == null ? new HostPort(a.getHost(), a.getPort()) : tunnel.server(new HostPort(a.getHost(), a.getPort())))
				.map(a -> (HostPort) new MemberHostPort(a.getHost(), a.getPort()))
				.collect(Collectors.toList());
		return found.isEmpty() ? config.getHosts() : found;
	}

	/**
	 * The connection string of the deployment, without password; through the SSH tunnel it
	 * addresses the forwarded ports
	 */
	public String getUri()
	{
		final StringBuilder b = new StringBuilder(config.connectionKind == ConnectionKind.DNS_SEEDLIST ? "mongodb+srv://" : "mongodb://");
		if (config.hasUser()) b.append(encode(config.getUser())).append('@');
		if (tunnel != null) b.append(tunnel.address(hostFilter != null ? List.of(hostFilter) : config.getHosts())).append('/');
		else b.append(hostFilter != null ? hostFilter.toString() : config.getAddress(true)).append('/');
		final List<String> options = new ArrayList<>();
		if (config.hasUser()) options.add("authSource=" + encode(config.getDatabase()));
		final String set = config.connectionKind == ConnectionKind.DNS_SEEDLIST ? config.srvReplicaSet : config.replicaSet;
		if (hostFilter == null && config.connectionKind != ConnectionKind.STANDALONE && !set.isEmpty()) options.add("replicaSet=" + encode(set));
		if (config.useSsl) options.add("tls=true");
		if (getClusterConnectionMode() == ClusterConnectionMode.SINGLE) options.add("directConnection=true");
		if (!options.isEmpty()) b.append('?').append(String.join("&", options));
		return b.toString();
	}

	private static String encode(final String text)
	{
		return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Identifies the deployment: connections with the same key reach the same servers
	 */
	public String getServerKey()
	{
		if (hostFilter != null) return hostFilter.toString();
		if (config.connectionKind == ConnectionKind.DNS_SEEDLIST) return config.srvServer;
		return config.getHosts().stream().map(HostPort::toString).sorted().collect(Collectors.joining(","));
	}

	public boolean isSameServer(final Connection3 other)
	{
		return other != null && getServerKey().equals(other.getServerKey());
	}

	public boolean isSameConnection(final Connection3 other)
	{
		return other != null && getId().equals(other.getId()) && Objects.equals(hostFilter, other.hostFilter);
	}

	public ServerVersion getServerVersion()
	{
		return serverVersion;
	}

	public String getServerVersionString()
	{
		return serverVersion.getVersionString();
	}

	/**
	 * False when the server didn't report its version and none was chosen
	 */
	public boolean hasServerVersion()
	{
		return serverVersionKnown;
	}

	public void setServerVersion(final ServerVersion version)
	{
		serverVersion = version;
		serverVersionKnown = version != null;
	}

	/**
	 * True when the server's version is the given one or later
	 */
	public boolean supports(final ServerVersion version)
	{
		return serverVersion.supports(version);
	}

	public ServerInfo getServerInfo()
	{
		return new ServerInfo();
	}

	/**
	 * The user the connection signed in as, or null without sign-in
	 */
	public Principal getCurrentUser()
	{
		return currentUser == null ? null : () -> currentUser;
	}

	public StatsService getStatsService()
	{
		return statsService;
	}

	/**
	 * The database names; with refresh they are listed from the server again
	 */
	public List<String> getDatabaseNames(final boolean refresh)
	{
		if (refresh || databaseNames.isEmpty())
		{
			final List<String> listed = listDatabaseNames();
			databaseNames.clear();
			databaseNames.addAll(listed);
		}
		return new ArrayList<>(databaseNames);
	}

	/**
	 * The databases the user may see: all listed by the server, or when it refuses the list, the
	 * authentication database and the ones named in the settings
	 */
	private List<String> listDatabaseNames()
	{
		final List<String> result = new ArrayList<>();
		try
		{
			client.listDatabaseNames().into(result);
		}
		catch (final RuntimeException e)
		{
			Logger.warn("Listing databases failed: {}", e.getMessage());
			if (config.hasUser()) result.add(config.getDatabase());
		}
		for (final String db : config.visibleDbs)
		{
			if (!db.isBlank() && !result.contains(db)) result.add(db);
		}
		if (!config.showAuthDb && config.hasUser() && result.size() > 1) result.remove(config.getDatabase());
		Collections.sort(result);
		return result;
	}

	public void addDatabase(final String name)
	{
		if (!databaseNames.contains(name)) databaseNames.add(name);
	}

	public void removeDatabase(final String name)
	{
		databaseNames.remove(name);
		names.remove(name);
		views.remove(name);
	}

	/**
	 * The collection names of a database, views and system collections not included
	 */
	public List<String> getCollectionNames(final String database, final boolean refresh)
	{
		if (refresh || !names.containsKey(database)) loadNames(database);
		return new ArrayList<>(names.get(database).get(COLLECTIONS));
	}

	/**
	 * Lists the collections of a database once and sorts them into collections, system
	 * collections, GridFS buckets and views
	 */
	private synchronized void loadNames(final String database)
	{
		final Map<String, List<String>> groups = new ConcurrentHashMap<>();
		final List<String> collections = new ArrayList<>(), system = new ArrayList<>(), timeSeries = new ArrayList<>();
		final List<ViewInfo> viewList = new ArrayList<>();
		for (final Document info : client.getDatabase(database).listCollections())
		{
			final String name = info.getString("name");
			if ("view".equals(info.getString("type"))) viewList.add(ViewInfo.fromDocument(info));
			else if (isSystemCollection(database, name)) system.add(name);
			else collections.add(name);
			if (TIME_SERIES.equals(info.getString("type"))) timeSeries.add(name);
		}
		Collections.sort(collections);
		Collections.sort(system);
		viewList.sort((a, b) -> a.name.compareTo(b.name));
		groups.put(COLLECTIONS, collections);
		groups.put(SYSTEM, system);
		groups.put(TIME_SERIES, timeSeries);
		groups.put(BUCKETS, collections.stream().filter(n -> n.endsWith(".files") && collections.contains(n.substring(0, n.length() - 6) + ".chunks"))
				.map(n -> n.substring(0, n.length() - 6)).collect(Collectors.toList()));
		views.put(database, viewList);
		names.put(database, groups);
		addDatabase(database);
	}

	/**
	 * Returns the names of the group when they are loaded and refresh is false; otherwise loads
	 * them in the background, returns null and calls back with them
	 */
	private List<String> load(final String database, final String group, final boolean refresh, final Consumer callback)
	{
		if (!refresh && names.containsKey(database)) return new ArrayList<>(names.get(database).get(group));
		LOADER.submit(() -> {
			try
			{
				loadNames(database);
				if (callback != null) callback.accept(new ArrayList<>(names.get(database).get(group)));
			}
			catch (final RuntimeException e)
			{
				Logger.error(e, "Loading the collections of {} failed", database);
			}
		});
		return null;
	}

	/**
	 * The collections of the database, see load
	 *
	 * @param withoutSystem leaves out system collections (they are never listed here)
	 */
	public List<String> loadCollectionNames(final String database, final boolean refresh, final Consumer callback, final boolean withoutSystem)
	{
		return load(database, COLLECTIONS, refresh, callback);
	}

	/**
	 * The collection names when the database is loaded and refresh is false; otherwise null, and the
	 * names are loaded in the background, after which the callback gets the error or null
	 */
	public List<String> loadCollections(final String database, final boolean refresh, final Consumer<Throwable> callback)
	{
		if (!refresh && names.containsKey(database)) return getCollectionNames(database, false);
		LOADER.submit(() -> {
			Throwable error = null;
			try
			{
				loadNames(database);
			}
			catch (final RuntimeException e)
			{
				error = e;
			}
			callback.accept(error);
		});
		return null;
	}

	public List<String> loadSystemCollectionNames(final String database, final Consumer callback, final boolean refresh)
	{
		return load(database, SYSTEM, refresh, callback);
	}

	public List<String> loadBucketNames(final String database, final Consumer callback)
	{
		return load(database, BUCKETS, false, callback);
	}

	public List<String> loadViewNames(final String database, final Consumer callback)
	{
		final List<String> loaded = load(database, COLLECTIONS, false, callback == null ? null : x -> callback.accept(viewNames(database)));
		return loaded == null ? null : viewNames(database);
	}

	private List<String> viewNames(final String database)
	{
		return views.getOrDefault(database, new ArrayList<ViewInfo>()).stream().map(v -> v.name).collect(Collectors.toList());
	}

	/**
	 * Loads everything listed for a database, see load
	 */
	public Object loadDatabase(final String database, final boolean refresh, final Consumer callback)
	{
		return load(database, COLLECTIONS, refresh, callback);
	}

	public List<ViewInfo> getViews(final String database)
	{
		if (!names.containsKey(database)) loadNames(database);
		return new ArrayList<>(views.get(database));
	}

	/**
	 * The definition of a view, or null when the name is no view of the database
	 */
	public ViewDefinition findView(final String database, final String name)
	{
		return getViews(database).stream().filter(v -> v.name.equals(name)).findFirst().map(ViewInfo::toDefinition).orElse(null);
	}

	public boolean isTimeSeries(final String database, final String collection)
	{
		if (database == null || collection == null) return false;
		if (!names.containsKey(database)) loadNames(database);
		return names.get(database).get(TIME_SERIES).contains(collection);
	}

	public void forgetCollection(final String database, final String collection)
	{
		final Map<String, List<String>> groups = names.get(database);
		if (groups != null) groups.values().forEach(list -> list.remove(collection));
		invalidate(database, collection);
	}

	/**
	 * Renames the collection on the server; what is known of it moves to the new name
	 */
	public void renameCollection(final String database, final String collection, final String newName)
	{
		client.getDatabase(database).getCollection(collection).renameCollection(new MongoNamespace(database, newName));
		forgetCollection(database, collection);
		final Map<String, List<String>> groups = names.get(database);
		if (groups != null) groups.get(COLLECTIONS).add(newName);
	}

	public void forgetView(final String database, final String view)
	{
		final List<ViewInfo> list = views.get(database);
		if (list != null) list.removeIf(v -> v.name.equals(view));
	}

	/**
	 * Drops what is known about a collection's indexes and stats, so they are read again
	 */
	public void invalidate(final String database, final String collection)
	{
		indexes.remove(keyFor(database, collection));
		statsService.cancelStats(database, collection);
	}

	/**
	 * Drops a GridFS bucket with its files and chunks collections
	 */
	public void dropBucket(final String database, final String bucket)
	{
		GridFSBuckets.create(getDatabase(database), bucket).drop();
		forgetCollection(database, bucket + ".files");
		forgetCollection(database, bucket + ".chunks");
		final Map<String, List<String>> groups = names.get(database);
		if (groups != null) groups.get(BUCKETS).remove(bucket);
	}

	/**
	 * The indexes of a collection when they are loaded; otherwise loads them in the background,
	 * returns null and calls back
	 */
	public List<IndexSpec> loadIndexNames(final String database, final String collection, final Object options, final Consumer callback)
	{
		final List<IndexSpec> loaded = indexes.get(keyFor(database, collection));
		if (loaded != null) return new ArrayList<>(loaded);
		LOADER.submit(() -> {
			try
			{
				fetchIndexNames(database, collection, options);
				if (callback != null) callback.accept(indexes.get(keyFor(database, collection)));
			}
			catch (final RuntimeException e)
			{
				Logger.error(e, "Loading the indexes of {}.{} failed", database, collection);
			}
		});
		return null;
	}

	/**
	 * Reads the indexes of a collection from the server
	 */
	public List<IndexSpec> fetchIndexNames(final String database, final String collection, final Object options)
	{
		final List<IndexSpec> list = new ArrayList<>();
		for (final Document index : getDatabase(database).getCollection(collection).listIndexes())
		{
			list.add(new IndexSpec(index.getString("name"), Boolean.TRUE.equals(index.get("hidden"))));
		}
		indexes.put(keyFor(database, collection), list);
		return new ArrayList<>(list);
	}

	/**
	 * The index names of a collection; a failure goes to onError and gives null
	 */
	public List<String> listIndexes(final String database, final String collection, final String key, final Consumer<Exception> onError)
	{
		try
		{
			final List<String> result = new ArrayList<>();
			getDatabase(database).getCollection(collection).listIndexes().forEach(d -> result.add(d.getString("name")));
			return result;
		}
		catch (final RuntimeException e)
		{
			Logger.warn("Listing the indexes of {} failed: {}", key, e.getMessage());
			onError.accept(e);
			return null;
		}
	}

	/**
	 * Checks that the server still answers and lists the databases again; without keepCaches the
	 * loaded collection, view and index names are dropped too. False when the server doesn't
	 * answer.
	 */
	public boolean refresh(final boolean keepCaches)
	{
		if (closed) return false;
		try
		{
			client.getDatabase("admin").runCommand(new Document("ping", 1));
			if (!keepCaches)
			{
				names.clear();
				views.clear();
				indexes.clear();
			}
			getDatabaseNames(true);
			return true;
		}
		catch (final RuntimeException e)
		{
			Logger.warn("Refreshing {} failed: {}", getConnectionName(), e.getMessage());
			return false;
		}
	}

	@Override
	public String toString()
	{
		return getConnectionName();
	}

	public static boolean isSystemCollection(final String database, final String collection)
	{
		return collection != null && collection.startsWith("system.");
	}

	/**
	 * The key of a collection within a connection: "database.collection"
	 */
	public static String keyFor(final String database, final String collection)
	{
		return database + "." + collection;
	}

	/**
	 * The key of a tab showing an object: connection id, namespace and kind
	 */
	public static String createKey(final Connection3 connection, final String database, final String collection, final ObjectKind kind)
	{
		return connection.getId() + "/" + keyFor(database, collection) + "/" + kind;
	}

	public static MongoNamespace createNamespace(final Connection3 connection, final String database, final String collection)
	{
		return new MongoNamespace(database, collection);
	}

	public static StyledString databaseLabel(final Connection3 connection, final String database)
	{
		return new StyledString(ConnectionItem.describe(connection == null ? null : connection.getConfig(), database));
	}

	public static StyledString collectionLabel(final Connection3 connection, final String database, final String collection)
	{
		return new StyledString(collection == null ? "" : collection);
	}

	/**
	 * The label of a collection, view or bucket; views and buckets are marked as such
	 */
	public static StyledString collectionLabel(final Connection3 connection, final String database, final String collection, final ObjectKind kind)
	{
		final StyledString label = collectionLabel(connection, database, collection);
		if (kind == ObjectKind.VIEW || kind == ObjectKind.BUCKET) label.append(" (" + kind.name().toLowerCase() + ")", StyledString.QUALIFIER_STYLER);
		return label;
	}

	/**
	 * "name (host:port)" for one server of a connection
	 */
	public static String formatConnection(final Connection3 connection, final String host, final int port)
	{
		return (connection == null ? "" : connection.getConfig().getName() + " ") + "(" + new HostPort(host, port) + ")";
	}

	/**
	 * What the connection tells about its server
	 */
	public final class ServerInfo
	{
		/** The servers connected to, as text. */
		public String getDisplayName()
		{
			return hostFilter != null ? hostFilter.toString() : config.getAddress(true);
		}

		/** Whether the connection is locked to reading. */
		public boolean isReadOnly()
		{
			return config.isReadOnly();
		}

		/** The server version as [major, minor, patch]. */
		public List<Integer> getVersion()
		{
			return serverVersion.toList();
		}
	}

	/**
	 * Collection statistics read in the background, one request per collection until it is
	 * cancelled
	 */
	public final class StatsService
	{
		private final Map<String, ListenableFuture<Document2>> requests = new ConcurrentHashMap<>();

		/** The collStats result of a collection, as a document. */
		public ListenableFuture<Document2> fetchStats(final String database, final String collection)
		{
			return requests.computeIfAbsent(keyFor(database, collection), key -> LOADER.submit(
					() -> DocumentConverter.fromBson(getDatabase(database).runCommand(new Document("collStats", collection)))));
		}

		public void cancelStats(final String database, final String collection)
		{
			final ListenableFuture<Document2> request = requests.remove(keyFor(database, collection));
			if (request != null) request.cancel(true);
		}

		/** Loads the names of the selected database ahead of use. */
		public void databaseSelected(final String database)
		{
			loadDatabase(database, false, null);
		}

		/** Starts reading the statistics of the selected collection ahead of use. */
		public void collectionSelected(final String database, final String collection)
		{
			fetchStats(database, collection);
		}

		void cancelAll()
		{
			requests.values().forEach(r -> r.cancel(true));
			requests.clear();
		}
	}
}
