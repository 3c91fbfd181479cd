package app.utils.connman;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.mongodb.connection.ClusterConnectionMode;
import com.thoughtworks.xstream.XStream;

import app.sharing.ResourceType;
import t3.utils.JsonUtils;
import t3.utils.crypto.EncryptionKey;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.MemberHostPort;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.connman.tls.SecurityProtocol;
import t3.utils.gui.dialogs.AuthDialogType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.settings.AppSettings;
import t3.utils.shell.ShellSettings;
import t3.utils.shell.ShellSource;
import t3.utils.shell.ShellVersion;
import t3.utils.shell.ToolLocator;
import t3.utils.shortcuts.Action2;
import t3.utils.ssl.CertificateTrust;
import t3.utils.tools.DumpToolLocator;
import t3.utils.tools.ToolVersion;

/**
 * A saved MongoDB connection (or a folder of them, see isFolder): where the servers are, how to
 * sign in, TLS, timeouts, tool paths and display options. The public fields are the stored
 * settings that ConnectionSettingsConverter writes and reads by name.
 */
public class ConnectionConfig extends ConnectionItem
{
	/** The format version written to the XML; ConnectionSettingsLoader migrates older ones. */
	public static final int		CURRENT_VERSION						= 30;

	public String				legacyCi6							= "";

	public boolean				useSsl;

	public Integer				maxConnectionIdleTime				= 0;

	/** Databases listed even when the user may not list databases; empty lists all. */
	public String[]				visibleDbs							= new String[0];

	public AuthMechanism		authenticationMode					= AuthMechanism.NONE;

	public String				kerberosKdc							= "";

	public String				kerberosRealm						= "";

	public String				kerberosServiceName					= "mongodb";

	public boolean				kerberosHostnameCanonicalization;

	public String				clientCertPath						= "";

	public boolean				useClientCertPassword;

	public EncryptedCredentials	clientCertPassword					= new EncryptedCredentials();

	private boolean				storeClientCertPassword;

	public String				rootCaCertPath						= "";

	public CertificateTrust		certificateUsagePreference			= CertificateTrust.FROM_FILE;

	public boolean				sslAllowInvalidHostnames;

	public String				sniHostName;

	public SecurityProtocol		sslTlsVersion;

	public Integer				serverSelectionTimeout				= 30000;

	public Integer				socketTimeout						= 0;

	public Integer				connectTimeout						= 10000;

	public Integer				maxConnectionPoolSize				= 100;

	public boolean				retryWrites							= true;

	public boolean				readLock;

	public ConnectionType		connectionType						= ConnectionType.STANDARD;

	public ConnectionKind		connectionKind						= ConnectionKind.STANDALONE;

	public HostPort				standaloneAddress					= new HostPort();

	private List<HostPort>		hostAddresses						= new ArrayList<>();

	public String				replicaSet							= "";

	public String				srvServer							= "";

	public String				srvReplicaSet						= "";

	public String				srvServiceName						= "mongodb";

	public ReadPreference		readPreference						= ReadPreference.DEFAULT;

	public ReadPreference		shardedClusterReadPreference		= ReadPreference.DEFAULT;

	public ReadPreference		srvReadPreference					= ReadPreference.DEFAULT;

	public List					readPreferenceTagSets				= new ArrayList();

	public boolean				showDbsFromUserRoles;

	public boolean				showAuthDb;

	EncryptedCredentials		awsSessionToken						= new EncryptedCredentials();

	private Action2				quickConnectShortcut;

	public boolean				useGlobalMongoToolSettings			= true;

	public ToolVersion			defaultBundledToolVersion			= ToolVersion.DEFAULT;

	public ToolVersion			defaultBundledToolVersionV2			= ToolVersion.DEFAULT;

	public ToolLocator			mongoTool;

	public DumpToolLocator		mongodumpTool;

	public DumpToolLocator		mongorestoreTool;

	public DumpToolLocator		mongodumpToolV2;

	public DumpToolLocator		mongorestoreToolV2;

	public boolean				useGlobalMongoShellSettings			= true;

	public ShellVersion			defaultBundledShellVersion;

	public ShellVersion			defaultBundledShellVersionV2		= ShellVersion.getFromValueOrDefault("");

	public ToolLocator			mongoShell;

	public boolean				useMongoRcFile;

	public String				mongoRcFilePath						= "";

	public Boolean				useGlobalInitDocNum					= true;

	public Integer				initDocNum							= 50;

	public Boolean				autoRunQueries;

	public boolean				enableQueryAssist					= true;

	public HistorySetting		historySetting						= HistorySetting.GLOBAL_DEFAULT;

	/** Set while loading when a stored value had to be reset or came in an older format. */
	public transient boolean	modified;

	/** Set while loading when the bundled tool version was reset. */
	public transient boolean	toolVersionReset;

	/** Hosts read from files older than version 28, before they are sorted into the kinds. */
	private transient List<HostPort>	legacyHosts					= new ArrayList<>();

	/** Forces the driver's cluster mode, e.g. MULTIPLE to discover replica set members. */
	private transient ClusterConnectionMode	clusterMode;

	public ConnectionConfig()
	{
	}

	public ConnectionConfig(final ConnectionConfig source)
	{
		copyFrom(source);
		clusterMode = source.clusterMode;
	}

	/** An XStream that reads and writes connections in their stored XML form. */
	public static XStream xstream()
	{
		final XStream xstream = JsonUtils.createXStream();
		xstream.registerConverter(new ConnectionSettingsConverter());
		xstream.alias("connection", ConnectionConfig.class);
		return xstream;
	}

	@Override
	public ResourceType getType2()
	{
		return ResourceType.MONGODB_CONNECTION;
	}

	public ConnectionType getType()
	{
		return connectionType;
	}

	public void setType(final ConnectionType type)
	{
		connectionType = type;
	}

	public ConnectionKind getServerKind()
	{
		return connectionKind;
	}

	public void setKind(final ConnectionKind kind)
	{
		connectionKind = kind;
	}

	/** The driver's cluster mode: forced, or SINGLE for a standalone server, else MULTIPLE. */
	public ClusterConnectionMode getClusterMode()
	{
		if (clusterMode != null) return clusterMode;
		return connectionKind == ConnectionKind.STANDALONE ? ClusterConnectionMode.SINGLE : ClusterConnectionMode.MULTIPLE;
	}

	public void setClusterMode(final ClusterConnectionMode mode)
	{
		clusterMode = mode;
	}

	/** The servers of the kind chosen; empty for a DNS seed list. */
	public List<HostPort> getHosts()
	{
		switch (connectionKind)
		{
			case STANDALONE:
				return Collections.singletonList(standaloneAddress);
			case DNS_SEEDLIST:
				return Collections.emptyList();
			default:
				return Collections.unmodifiableList(hostAddresses);
		}
	}

	public void setHosts(final HostPort[] hosts)
	{
		hostAddresses = new ArrayList<>(Arrays.asList(hosts));
	}

	/** The member or router addresses of a replica set or sharded cluster. */
	public List getHostAddresses()
	{
		return hostAddresses;
	}

	public void setHostAddresses(final List hosts)
	{
		hostAddresses = new ArrayList<>(hosts == null ? Collections.emptyList() : hosts);
	}

	/** The seed servers replica set discovery starts from. */
	public List<HostPort> getSeeds()
	{
		return connectionKind == ConnectionKind.STANDALONE ? getHosts() : hostAddresses;
	}

	public String getSrvHost()
	{
		return srvServer;
	}

	public void setStandaloneAddress(final HostPort address)
	{
		standaloneAddress = address;
	}

	/** Points the config at a single server, connected directly. */
	public void setServer(final String host, final int port)
	{
		connectionKind = ConnectionKind.STANDALONE;
		connectionType = ConnectionType.STANDARD;
		standaloneAddress = new HostPort(host, port);
		clusterMode = ClusterConnectionMode.SINGLE;
	}

	/** The shell this connection runs: the bundled version chosen, or its own executable. */
	public ShellSettings getShellSettings()
	{
		final boolean custom = mongoShell != null && !Strings.isNullOrEmpty(mongoShell.getPath());
		return new ShellSettings(defaultBundledShellVersionV2, custom ? ShellSource.CUSTOM : ShellSource.BUNDLED);
	}

	/** A copy with a new id that connects directly to one server of this connection. */
	public ConnectionConfig copyForHost(final HostPort host)
	{
		final ConnectionConfig copy = new ConnectionConfig(this);
		copy.setId(UUID.randomUUID());
		copy.setServer(host.getHost(), host.getPort());
		return copy;
	}

	/**
	 * The derived config for a replica member is rebuilt on restore; it takes the id under which
	 * the member connection was saved.
	 */
	public void addChildId(final UUID childId)
	{
		setId(childId);
	}

	List<HostPort> getLegacyHosts()
	{
		return legacyHosts;
	}

	void clearLegacyHosts()
	{
		legacyHosts.clear();
	}

	/** Files before version 28 kept replica set hosts only in the legacy list. */
	void adoptLegacyHosts()
	{
		if (hostAddresses.isEmpty() && connectionKind == ConnectionKind.REPLICA_SET) hostAddresses.addAll(legacyHosts);
		legacyHosts.clear();
	}

	void setReplicaMembers(final List members)
	{
		legacyHosts = new ArrayList<>(members);
	}

	void setShardServer(final String host, final int port)
	{
		legacyHosts = new ArrayList<>(List.of(new HostPort(host, port)));
	}

	void setStandaloneServer(final String host, final String authSource)
	{
		try
		{
			legacyHosts = new ArrayList<>(List.of(HostPort.parse(host)));
		}
		catch (final Exception e)
		{
			legacyHosts = new ArrayList<>(List.of(new HostPort()));
		}
		if (!Strings.isNullOrEmpty(authSource)) authSettings.setDatabase(authSource);
	}

	void applyReadPreference(final ReadPreference preference)
	{
		readPreference = preference;
	}

	/** The read preference of the kind chosen, with the tag sets. */
	public ReadPreferenceSettings getReadPreferenceSettings()
	{
		switch (connectionKind)
		{
			case SHARDED_CLUSTER:
				return new ReadPreferenceSettings(shardedClusterReadPreference, readPreferenceTagSets);
			case DNS_SEEDLIST:
				return new ReadPreferenceSettings(srvReadPreference, readPreferenceTagSets);
			default:
				return new ReadPreferenceSettings(readPreference, readPreferenceTagSets);
		}
	}

	public AuthMechanism getAuthenticationMode()
	{
		return authenticationMode;
	}

	/** The authentication database. */
	public String getDatabase()
	{
		return authSettings.getDatabase();
	}

	public boolean hasUser()
	{
		return authenticationMode != AuthMechanism.NONE && !authSettings.getUsername().isEmpty();
	}

	public String getUser()
	{
		return authSettings.getUsername();
	}

	public void setUsername(final String username)
	{
		authSettings.setUsername(username);
	}

	/** Sets the password; with store false it is used for this connect only. */
	public void setPassword(final char[] password, final boolean store)
	{
		authSettings.setPassword(new EncryptedCredentials(password == null ? new char[0] : password));
		authSettings.storePassword = store;
	}

	public void setCertificatePassword(final char[] password, final boolean store)
	{
		clientCertPassword = new EncryptedCredentials(password == null ? new char[0] : password);
		useClientCertPassword = true;
		storeClientCertPassword = store;
	}

	public boolean isStoreClientCertPassword()
	{
		return storeClientCertPassword;
	}

	public void setStoreClientCertPassword(final boolean store)
	{
		storeClientCertPassword = store;
	}

	public String getAwsSessionToken()
	{
		return awsSessionToken.getPlainText();
	}

	public void setAwsSessionToken(final String token)
	{
		awsSessionToken = Strings.isNullOrEmpty(token) ? new EncryptedCredentials() : new EncryptedCredentials(token.toCharArray());
	}

	public boolean isKerberosHostnameCanonicalization()
	{
		return kerberosHostnameCanonicalization;
	}

	public boolean isSslEnabled()
	{
		return useSsl;
	}

	public boolean isClientCertEnabled()
	{
		return !Strings.isNullOrEmpty(clientCertPath);
	}

	public String getClientCertPath()
	{
		return clientCertPath;
	}

	public SecurityProtocol getSslTlsVersion()
	{
		return sslTlsVersion;
	}

	public void setSslTlsVersion(final String protocol)
	{
		sslTlsVersion = SecurityProtocol.fromProtocol(protocol);
	}

	public boolean isSshEnabled()
	{
		return sshSettings.isSet();
	}

	public String getSshUser()
	{
		return sshSettings.getUser();
	}

	public String getSshHost()
	{
		return sshSettings.getHost();
	}

	public int getSshPort()
	{
		return sshSettings.getPort();
	}

	/** True when the connection is locked to reading. */
	public boolean isReadOnly()
	{
		return readLock;
	}

	/**
	 * The number of documents a collection tab shows per page for this connection
	 */
	public int getPageSize()
	{
		return Boolean.FALSE.equals(useGlobalInitDocNum) ? initDocNum : AppSettings.getInstance().getPageSize();
	}

	public Action2 getQuickConnectShortcut()
	{
		return quickConnectShortcut;
	}

	public void setQuickConnectShortcut(final Action2 shortcut)
	{
		quickConnectShortcut = shortcut;
	}

	/** LDAP and Kerberos sign-in need a MongoDB Enterprise server, and an Enterprise licence here. */
	public boolean requiresEnterprise()
	{
		return authenticationMode == AuthMechanism.LDAP || authenticationMode == AuthMechanism.KERBEROS;
	}

	public String getDisplayName()
	{
		return name;
	}

	public String getDisplayName(final boolean withAddress)
	{
		return withAddress && !isFolder() ? name + " (" + getAddress(false) + ")" : name;
	}

	@Override
	public String getAddress(final boolean all)
	{
		if (isFolder()) return "";
		if (connectionKind == ConnectionKind.DNS_SEEDLIST || connectionType == ConnectionType.SRV) return srvServer;
		final List<HostPort> hosts = getHosts();
		if (hosts.isEmpty()) return "";
		return all ? hosts.stream().map(HostPort::toString).collect(Collectors.joining(",")) : hosts.get(0).toString();
	}

	@Override
	public String getDetails()
	{
		if (isFolder()) return "";
		final StringBuilder b = new StringBuilder(connectionKind.name().toLowerCase().replace('_', ' '));
		if (!getAddress(true).isEmpty()) b.append(' ').append(getAddress(true));
		final String set = connectionKind == ConnectionKind.DNS_SEEDLIST ? srvReplicaSet : replicaSet;
		if (!set.isEmpty()) b.append(", replica set ").append(set);
		if (authenticationMode != AuthMechanism.NONE)
		{
			b.append(", ").append(authenticationMode).append(' ').append(getUser()).append('@').append(getDatabase());
		}
		if (useSsl) b.append(", TLS");
		if (sshSettings.isSet()) b.append(", SSH ").append(getSshUser()).append('@').append(getSshHost()).append(':').append(getSshPort());
		if (proxySettings.isEnabled()) b.append(", proxy ").append(proxySettings.getHost()).append(':').append(proxySettings.getPort());
		return b.toString();
	}

	@Override
	public void rekey(final EncryptionKey oldKey, final EncryptionKey newKey)
	{
		super.rekey(oldKey, newKey);
		clientCertPassword = CredentialsReencryptor.reencrypt(clientCertPassword, oldKey, newKey);
		awsSessionToken = CredentialsReencryptor.reencrypt(awsSessionToken, oldKey, newKey);
	}

	/**
	 * Finds the members of the replica set behind the seeds or the seed list; the callback gets
	 * the result on a background thread.
	 */
	public void discoverMembers(final Shell shell, final ConnectionManager manager, final Consumer<Discovery> callback)
	{
		final ListenableFuture future = manager.discoverReplicaSet(this, null);
		if (future == null)
		{
			callback.accept(new Discovery(null));
			return;
		}
		Futures.addCallback((ListenableFuture<Connection3>) future, new FutureCallback<Connection3>()
		{
			@Override
			public void onSuccess(final Connection3 connection)
			{
				List<ReplicaMember> members = null;
				if (connection != null)
				{
					members = connection.getHosts().stream().filter(MemberHostPort.class::isInstance)
							.map(h -> new ReplicaMember(h.getHost(), h.getPort())).collect(Collectors.toList());
					connection.close();
				}
				callback.accept(new Discovery(members == null || members.isEmpty() ? null : members));
			}

			@Override
			public void onFailure(final Throwable t)
			{
				callback.accept(new Discovery(null));
			}
		}, MoreExecutors.directExecutor());
	}

	/** The outcome of a replica set discovery. */
	public static final class Discovery
	{
		private final List<ReplicaMember> members;

		Discovery(final List<ReplicaMember> members)
		{
			this.members = members;
		}

		public boolean isSuccessful()
		{
			return members != null;
		}

		public Discovery getReplicaSet()
		{
			return this;
		}

		public List<ReplicaMember> getMembers()
		{
			return members == null ? Collections.emptyList() : members;
		}
	}

	/**
	 * Checks the files a connection needs; shows what is wrong and returns true when the connect
	 * has to stop.
	 */
	public static boolean validate(final ConnectionConfig config, final Shell shell)
	{
		String problem = null;
		if (config.useSsl && config.isClientCertEnabled() && !new File(config.clientCertPath).isFile())
		{
			problem = "The client certificate file does not exist:\n" + config.clientCertPath;
		}
		else if (config.useSsl && config.certificateUsagePreference == CertificateTrust.FROM_FILE
				&& !Strings.isNullOrEmpty(config.rootCaCertPath) && !new File(config.rootCaCertPath).isFile())
		{
			problem = "The root CA certificate file does not exist:\n" + config.rootCaCertPath;
		}
		else if (config.connectionKind == ConnectionKind.DNS_SEEDLIST && config.srvServer.isEmpty())
		{
			problem = "The connection has no DNS seed list server.";
		}
		if (problem != null && shell != null) MessageDialogs.showError(shell, "Connection Settings", problem);
		return problem != null;
	}

	/**
	 * Asks for the credentials that are not saved with the connection. Returns true when the user
	 * cancels.
	 */
	public static boolean promptCredentials(final Shell shell, final String heading, final String message, final ConnectionConfig connection,
			final Consumer<char[]> password, final Consumer<String> username, final AuthDialogType type)
	{
		final boolean withUser = type != AuthDialogType.CLIENT_CERTIFICATE;
		final String userLabel = type == AuthDialogType.MONGODB_AWS ? "Access key ID:" : "User name:";
		final String passwordLabel = type == AuthDialogType.MONGODB_AWS ? "Secret access key:" : "Password:";
		final Text[] fields = new Text[2];
		final String[] user = { connection.getUser() };
		final char[][] secret = { null };
		final Dialog dialog = new Dialog(shell)
		{
			@Override
			protected void configureShell(final Shell newShell)
			{
				super.configureShell(newShell);
				newShell.setText(heading);
			}

			@Override
			protected Control createDialogArea(final Composite parent)
			{
				final Composite area = (Composite) super.createDialogArea(parent);
				area.setLayout(new GridLayout(2, false));
				final Label text = new Label(area, SWT.WRAP);
				text.setText(message);
				text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				if (withUser)
				{
					new Label(area, SWT.NONE).setText(userLabel);
					fields[0] = new Text(area, SWT.BORDER);
					fields[0].setText(Strings.nullToEmpty(user[0]));
					fields[0].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
				new Label(area, SWT.NONE).setText(passwordLabel);
				fields[1] = new Text(area, SWT.BORDER | SWT.PASSWORD);
				fields[1].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				return area;
			}

			@Override
			protected void okPressed()
			{
				if (fields[0] != null) user[0] = fields[0].getText();
				secret[0] = fields[1].getText().toCharArray();
				super.okPressed();
			}
		};
		if (dialog.open() != Dialog.OK) return true;
		if (withUser) username.accept(user[0]);
		password.accept(secret[0]);
		Arrays.fill(secret[0], '\0');
		return false;
	}
}
