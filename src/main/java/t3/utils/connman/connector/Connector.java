/*
 * Singleton that opens MongoDB client connections from a saved ConnectionConfig. connectWith may
 * first open an SSH tunnel. It then builds driver settings through createSettings, which draws on
 * serverAddress, createCredential and createSslContext. It creates the client, runs buildInfo and
 * connectionStatus, and wraps the client, tunnel and server details in a Connection3. Failures are
 * reported through the optional StatusLogger and surface as ConnectionException; status and fail
 * send each message to both the application log and that logger.
 */
package t3.utils.connman.connector;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.ClusterConnectionMode;

import app.utils.connman.AuthMechanism;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ConnectionKind;
import app.utils.connman.ProxySettings;
import app.utils.connman.ServerVersion;
import app.utils.connman.StatusLogger;
import t3.utils.connman.hosts.HostPort;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssl.CertificateTrust;

/**
 * Opens, refreshes and closes connections: turns a saved connection into driver settings (hosts,
 * replica set or DNS seed list, sign-in, TLS, SSH tunnel, proxy, timeouts), connects and reads
 * what the server tells about itself.
 */
public final class Connector {
	/**
	 * The one shared instance; the private constructor keeps other instances from being made.
	 */
	private static final Connector INSTANCE = new Connector();

	private Connector() {
	}

	public static Connector getInstance() {
		return INSTANCE;
	}

	/**
	 * Connects to the whole deployment without a progress logger.
	 */
	public Connection3 connect(ConnectionConfig config) throws ConnectionException {
		return connectWith(config, null, null);
	}

	/**
	 * Connects and waits until the server answers; progress and failure go to the logger.
	 *
	 * @param hostFilter the single server to connect to directly, or null for the whole deployment
	 */
	public Connection3 connectWith(ConnectionConfig config, StatusLogger logger, HostPort hostFilter) throws ConnectionException {
		// The target text is used only in messages: the single server when filtered, otherwise the
		// config's address.
		String target = hostFilter != null ? hostFilter.toString() : config.getAddress(true);
		status(logger, "Connecting to " + config.getName() + " (" + target + ")...");
		MongoClient client = null;
		SshTunnel tunnel = null;
		try {
			// The tunnel is opened before the settings are built, because createSettings maps each
			// host to the tunnel's forwarded address; with a host filter, only that one server is
			// forwarded.
			if (config.getSshSettings().isSet()) {
				status(logger, "Opening SSH tunnel through " + config.getSshUser() + "@" + config.getSshHost() + ":" + config.getSshPort() + "...");
				tunnel = SshTunnel.open(config, hostFilter != null ? List.of(hostFilter) : config.getHosts());
			}
			client = MongoClients.create(createSettings(config, hostFilter, tunnel));
			// buildInfo runs against the authentication database when the config signs in a user,
			// and otherwise against admin; for example, a SCRAM user on database 'shop' runs it on
			// 'shop'.
			String authDb = config.hasUser() && config.getAuthenticationMode() != AuthMechanism.NONE ? config.getDatabase() : "admin";
			// This first command is what actually contacts the server, so network and sign-in
			// errors surface here and reach the catch blocks.
			Document buildInfo = client.getDatabase(authDb).runCommand(new Document("buildInfo", 1));
			String version = buildInfo.getString("version");
			// A missing version string leaves the server version null instead of failing the
			// connect.
			Connection3 connection = new Connection3(config, client, hostFilter,
					version == null ? null : ServerVersion.parse(version), readCurrentUser(client));
			connection.setTunnel(tunnel);
			// The database names are loaded and the connection is prepared before returning, so a
			// failure in either step also aborts the connect.
			connection.getDatabaseNames(true);
			connection.prepareOpen();
			status(logger, "Connected to " + target + (version == null ? "" : ", MongoDB " + version));
			if (logger != null) {
				logger.flush();
			}
			return connection;
		} catch (ConnectionException e) {
			if (tunnel != null) {
				tunnel.close();
			}
			fail(logger, e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			if (client != null) {
				client.close();
			}
			if (tunnel != null) {
				tunnel.close();
			}
			String message = "Failed to connect to " + target + ": " + e.getMessage();
			fail(logger, message, e);
			throw new ConnectionException(message, e);
		}
	}

	/**
	 * Checks the connection still works; false means it has to be opened again.
	 */
	public boolean refresh(Connection3 connection, boolean keepCaches) throws ConnectionException {
		// A null connection is reported as a ConnectionException; everything else is delegated to
		// the connection itself.
		if (connection == null) {
			throw new ConnectionException("No connection to refresh");
		}
		return connection.refresh(keepCaches);
	}

	public void close(Connection3 connection) {
		connection.close();
	}

	private static String readCurrentUser(MongoClient client) {
		try {
			// connectionStatus on admin lists the users this client is signed in as, and the first
			// one's name is returned.
			Document status = client.getDatabase("admin").runCommand(new Document("connectionStatus", 1));
			// A reply without authInfo is read through an empty document, so the list comes back
			// null instead of throwing.
			List<Document> users = status.get("authInfo", new Document()).getList("authenticatedUsers", Document.class);
			return users == null || users.isEmpty() ? null : users.get(0).getString("user");
		} catch (RuntimeException e) {
			// A failing command is only logged at debug level and yields null, so the connect
			// itself goes on.
			Logger.debug("connectionStatus not available: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * @param tunnel the SSH tunnel whose forwarded ports the driver connects to, or null
	 */
	static MongoClientSettings createSettings(ConnectionConfig config, HostPort hostFilter, SshTunnel tunnel) throws Exception {
		MongoClientSettings.Builder builder = MongoClientSettings.builder();
		// Exactly one of three topologies is set: a single filtered server, a DNS seed list, or
		// the configured host list.
		builder.applyToClusterSettings(cluster -> {
			if (hostFilter != null) {
				// SINGLE mode makes the driver talk only to this server, without discovering other
				// members.
				cluster.hosts(List.of(serverAddress(hostFilter, tunnel))).mode(ClusterConnectionMode.SINGLE);
			} else if (config.connectionKind == ConnectionKind.DNS_SEEDLIST) {
				cluster.srvHost(config.srvServer).srvServiceName(config.srvServiceName);
				// An empty replica set name means no name is required.
				if (!config.srvReplicaSet.isEmpty()) {
					cluster.requiredReplicaSetName(config.srvReplicaSet);
				}
			} else {
				ClusterConnectionMode mode = config.getClusterMode();
				cluster.hosts(config.getHosts().stream().map(h -> serverAddress(h, tunnel)).collect(Collectors.toList())).mode(mode);
				// A replica set name is required only with several hosts and the REPLICA_SET kind;
				// a config in SINGLE mode connects directly even if a name is stored.
				if (mode == ClusterConnectionMode.MULTIPLE && config.connectionKind == ConnectionKind.REPLICA_SET && !config.replicaSet.isEmpty()) {
					cluster.requiredReplicaSetName(config.replicaSet);
				}
			}
			// The server selection timeout applies to every topology and is given in milliseconds.
			cluster.serverSelectionTimeout(config.serverSelectionTimeout, TimeUnit.MILLISECONDS);
		});
		ProxySettings proxy = config.getProxySettings();
		builder.applyToSocketSettings(socket -> {
			// Connect and read timeouts are taken from the config in milliseconds.
			socket.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS).readTimeout(config.socketTimeout, TimeUnit.MILLISECONDS);
			if (proxy.isEnabled()) {
				socket.applyToProxySettings(p -> {
					p.host(proxy.getHost()).port(proxy.getPort());
					// Proxy credentials are set only when a user name is given, and only then is
					// the password read as plain text.
					if (!Strings.isNullOrEmpty(proxy.getUsername())) {
						p.username(proxy.getUsername()).password(proxy.getPassword().getPlainText());
					}
				});
			}
		});
		// Pool size and idle time come straight from the config; idle time is in milliseconds.
		builder.applyToConnectionPoolSettings(pool -> pool.maxSize(config.maxConnectionPoolSize)
				.maxConnectionIdleTime(config.maxConnectionIdleTime, TimeUnit.MILLISECONDS));
		builder.retryWrites(config.retryWrites);
		builder.readPreference(config.getReadPreferenceSettings().getPreference().toDriverPreference());
		// A null credential, for modes without sign-in, leaves the client unauthenticated.
		MongoCredential credential = createCredential(config);
		if (credential != null) {
			builder.credential(credential);
		}
		// TLS is enabled only when the config asks for it; the context carries the client key and
		// the trust choice, and the config can relax the host name check.
		if (config.useSsl) {
			SSLContext context = createSslContext(config);
			builder.applyToSslSettings(ssl -> ssl.enabled(true).invalidHostNameAllowed(config.sslAllowInvalidHostnames).context(context));
		}
		return builder.build();
	}

	private static ServerAddress serverAddress(HostPort server, SshTunnel tunnel) {
		// With a tunnel, the driver connects to the tunnel's forwarded address for this server
		// instead of the server itself.
		HostPort address = tunnel == null ? server : tunnel.forward(server);
		return new ServerAddress(address.getHost(), address.getPort());
	}

	private static MongoCredential createCredential(ConnectionConfig config) {
		String user = config.getUser();
		// A missing password becomes an empty array; otherwise a copy is taken inside the
		// callback, so every credential gets a non-null array.
		char[] password = config.getAuthSettings().getPassword().withDecrypted(p -> p == null ? new char[0] : p.clone());
		// Each mechanism maps to its driver credential; mechanisms not listed, such as NONE, give
		// null.
		switch (config.getAuthenticationMode()) {
			case SHA1:
				return MongoCredential.createScramSha1Credential(user, config.getDatabase(), password);
			case SHA256:
				return MongoCredential.createScramSha256Credential(user, config.getDatabase(), password);
			case LDAP:
				// LDAP uses the PLAIN mechanism against the $external source instead of the
				// config's database.
				return MongoCredential.createPlainCredential(user, "$external", password);
			case KERBEROS:
				// The KDC and realm are set as JVM-wide system properties, so they affect every
				// Kerberos sign-in in the process; empty values leave them unchanged.
				if (!config.kerberosKdc.isEmpty()) {
					System.setProperty("java.security.krb5.kdc", config.kerberosKdc);
				}
				if (!config.kerberosRealm.isEmpty()) {
					System.setProperty("java.security.krb5.realm", config.kerberosRealm);
				}
				return MongoCredential.createGSSAPICredential(user)
						.withMechanismProperty(MongoCredential.SERVICE_NAME_KEY, config.kerberosServiceName)
						.withMechanismProperty(MongoCredential.CANONICALIZE_HOST_NAME_KEY, config.isKerberosHostnameCanonicalization());
			case X509:
				// An empty user name becomes null, so the user is taken from the client
				// certificate.
				return MongoCredential.createMongoX509Credential(Strings.emptyToNull(user));
			case MONGODB_AWS:
				// An empty user or password becomes null, letting the driver find AWS credentials
				// itself; a session token, when present, is added as a mechanism property.
				MongoCredential aws = MongoCredential.createAwsCredential(Strings.emptyToNull(user), password.length == 0 ? null : password);
				return Strings.isNullOrEmpty(config.getAwsSessionToken()) ? aws
						: aws.withMechanismProperty(MongoCredential.AWS_SESSION_TOKEN_KEY, config.getAwsSessionToken());
			default:
				return null;
		}
	}

	/**
	 * The TLS context: the client certificate (PKCS #12) as key, and as trust either any
	 * certificate, the root CA certificates of the file, or the system's trusted ones
	 */
	private static SSLContext createSslContext(ConnectionConfig config) throws Exception {
		// Key managers stay null without a client certificate, so the context then presents no
		// client key.
		KeyManagerFactory keys = null;
		if (config.isClientCertEnabled()) {
			// The same password opens both the PKCS #12 file and the private key inside it.
			char[] password = config.clientCertPassword.withDecrypted(p -> p == null ? new char[0] : p.clone());
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(config.clientCertPath))) {
				store.load(in, password);
			}
			keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
		}
		TrustManager[] trust = null;
		// ACCEPT_ANY installs a trust manager whose checks do nothing, so every server chain is
		// accepted and no issuers are advertised.
		if (config.certificateUsagePreference == CertificateTrust.ACCEPT_ANY) {
			trust = new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else if (!Strings.isNullOrEmpty(config.rootCaCertPath)) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store that holds only the file's certificates.
			store.load(null, null);
			try (InputStream in = Files.newInputStream(Paths.get(config.rootCaCertPath))) {
				int i = 0;
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					// Each certificate in the file becomes a trust entry named ca0, ca1 and so on;
					// a bundle of three certificates gives three entries.
					store.setCertificateEntry("ca" + i++, certificate);
				}
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			trust = factory.getTrustManagers();
		}
		// The protocol falls back to generic TLS when no version is configured.
		SSLContext context = SSLContext.getInstance(config.getSslTlsVersion() == null ? "TLS" : config.getSslTlsVersion().getProtocol());
		// Null key or trust managers make SSLContext use the JVM defaults, and a null random
		// source selects the default one.
		context.init(keys == null ? null : keys.getKeyManagers(), trust, null);
		return context;
	}

	/**
	 * Every message goes to the application log, and is also shown in the status logger when one
	 * is given.
	 */
	private static void status(StatusLogger logger, String message) {
		Logger.info(message);
		if (logger != null) {
			logger.print(message);
		}
	}

	/**
	 * Failures are logged as warnings and handed, with the exception, to the status logger, which
	 * is then flushed.
	 */
	private static void fail(StatusLogger logger, String message, Exception e) {
		Logger.warn(message);
		if (logger != null) {
			logger.log(message, true, e, false);
			logger.flush();
		}
	}
}
