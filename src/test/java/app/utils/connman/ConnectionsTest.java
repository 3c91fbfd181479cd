package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import standin.MongoStandIn;
import standin.SshServerStandIn;
import t3.utils.connman.connector.Connector;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.storage.LegacyConnectionList;
import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.ssh.SshConnectException;

/**
 * Saved connections survive the XML store, older formats are migrated, and connecting to the
 * MongoDB stand-in lists what is on it.
 */
class ConnectionsTest {
	private static MongoStandIn server;

	@BeforeAll
	static void start() throws IOException {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		server = new MongoStandIn(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void savedConnectionLoadsBackEqual() {
		ConnectionConfig folder = new ConnectionConfig();
		folder.setFolder(true);
		folder.setName("Team");
		ConnectionConfig saved = new ConnectionConfig();
		saved.setName("Shop <replica> & co");
		saved.setParentId(folder.getId());
		saved.setKind(ConnectionKind.REPLICA_SET);
		saved.setHosts(new HostPort[] { new HostPort("db1.example", 27017), new HostPort("db2.example", 27018) });
		saved.replicaSet = "rs0";
		saved.authenticationMode = AuthMechanism.SHA256;
		saved.setUsername("alice");
		saved.setPassword("pä$$word".toCharArray(), true);
		saved.useSsl = true;
		saved.setSslTlsVersion("TLSv1.2");
		saved.readPreference = ReadPreference.SECONDARY_PREFERRED;

		LegacyConnectionList list = new LegacyConnectionList(false);
		list.storeEach(List.of(folder, saved));
		ConnectionConfig loaded = list.loadConnections().get(1);

		assertEquals(saved.getContentText(), loaded.getContentText());
		assertEquals(folder.getId(), loaded.getGroupId());
		assertEquals(saved.getHosts(), loaded.getHosts());
		assertEquals("alice", loaded.getUser());
		assertEquals("pä$$word", loaded.getAuthSettings().getPassword().getPlainText());
		assertEquals(ReadPreference.SECONDARY_PREFERRED, loaded.getReadPreferenceSettings().getPreference());
	}

	@Test
	void passwordGivenForOneConnectIsNotSaved() {
		ConnectionConfig saved = new ConnectionConfig();
		saved.authenticationMode = AuthMechanism.SHA1;
		saved.setUsername("bob");
		saved.setPassword("secret".toCharArray(), false);
		ConnectionConfig loaded = (ConnectionConfig) ConnectionConfig.xstream().fromXML(saved.getContentText());
		assertEquals("bob", loaded.getUser());
		assertFalse(loaded.getAuthSettings().isSet());
		assertEquals("secret", new ConnectionConfig(saved).getAuthSettings().getPassword().getPlainText());
	}

	@Test
	void olderFormatIsMigrated() {
		ConnectionConfig loaded = (ConnectionConfig) ConnectionConfig.xstream().fromXML(
				"<connection version=\"27\"><name>old</name><CIreplicaSet>rs1</CIreplicaSet><CIuseSSL>true</CIuseSSL></connection>");
		assertEquals(ConnectionKind.REPLICA_SET, loaded.getServerKind());
		assertEquals("rs1", loaded.replicaSet);
		assertEquals(t3.utils.connman.tls.SecurityProtocol.TLS, loaded.getSslTlsVersion());
	}

	@Test
	void sessionTokenIsSavedEncryptedAndFollowsAKeyChange() throws Exception {
		ConnectionConfig saved = new ConnectionConfig();
		saved.setAwsSessionToken("IQoJb3JpZ2luX2VjEXAMPLE");
		assertFalse(saved.getContentText().contains("IQoJb3JpZ2luX2VjEXAMPLE"));
		ConnectionConfig loaded = (ConnectionConfig) ConnectionConfig.xstream().fromXML(saved.getContentText());
		assertEquals("IQoJb3JpZ2luX2VjEXAMPLE", loaded.getAwsSessionToken());
		ConnectionConfig older = (ConnectionConfig) ConnectionConfig.xstream().fromXML(
				"<connection version=\"30\"><name>old</name><CIawsSessionToken>older-token</CIawsSessionToken></connection>");
		assertEquals("older-token", older.getAwsSessionToken());

		EncryptionKey oldKey = EncryptionKey.current();
		EncryptionKey newKey = EncryptionKey.fromPassword("master".toCharArray());
		loaded.rekey(oldKey, newKey);
		String rekeyed = loaded.getContentText();
		EncryptionKey.setCurrent(newKey);
		try {
			assertEquals("IQoJb3JpZ2luX2VjEXAMPLE", ((ConnectionConfig) ConnectionConfig.xstream().fromXML(rekeyed)).getAwsSessionToken());
		} finally {
			EncryptionKey.setCurrent(oldKey);
			EncryptionKey.deletePrivateKeyStore();
		}
	}

	@Test
	void connectingListsDatabasesAndCollections() throws Exception {
		try (MongoClient client = MongoClients.create(server.getConnectionString())) {
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "book"));
		}
		ConnectionConfig config = new ConnectionConfig();
		config.setName("stand-in");
		config.setServer("127.0.0.1", server.getPort());
		Connection3 connection = Connector.getInstance().connect(config);
		try {
			assertTrue(connection.getDatabaseNames(true).contains("shop"));
			assertEquals(List.of("orders"), connection.getCollectionNames("shop", true));
		} finally {
			connection.close();
		}
	}

	@Test
	void connectingThroughAnSshTunnelListsDatabases() throws Exception {
		SshServerStandIn ssh = new SshServerStandIn(0, "tester", "secret");
		try (MongoClient client = MongoClients.create(server.getConnectionString())) {
			client.getDatabase("tunnelled").getCollection("items").insertOne(new Document("n", 1));
		}
		ConnectionConfig config = new ConnectionConfig();
		config.setName("through SSH");
		config.setServer("127.0.0.1", server.getPort());
		config.sshSettings.enabled = true;
		config.sshSettings.host = "127.0.0.1";
		config.sshSettings.port = ssh.getPort();
		config.sshSettings.user = "tester";
		config.sshSettings.password = new EncryptedCredentials("secret".toCharArray());
		try {
			Connection3 connection = Connector.getInstance().connect(config);
			assertTrue(connection.getDatabaseNames(true).contains("tunnelled"));
			assertFalse(connection.getUri().contains(":" + server.getPort() + "/"), "the shell goes through the tunnel");
			connection.close();
			config.sshSettings.password = new EncryptedCredentials("wrong".toCharArray());
			assertThrows(SshConnectException.class, () -> Connector.getInstance().connect(config));
		} finally {
			ssh.stop();
		}
	}

	@Test
	void wrongPortIsAConnectionError() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ConnectionConfig config = new ConnectionConfig();
		config.setName("nowhere");
		config.setServer("127.0.0.1", port);
		config.serverSelectionTimeout = 1500;
		assertThrows(ConnectionException.class, () -> Connector.getInstance().connect(config));
	}
}
