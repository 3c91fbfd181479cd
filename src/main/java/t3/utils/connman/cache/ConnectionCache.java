package t3.utils.connman.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import t3.utils.connman.connector.Connector;

/**
 * Open connections kept for background jobs such as scheduled tasks, one per saved connection,
 * so each job doesn't connect anew.
 */
public class ConnectionCache {
	private static final Map<UUID, Connection3> CONNECTIONS = new ConcurrentHashMap<>();

	/** The open connection for the config, connecting when there is none or it was closed. */
	public Connection3 getConnection(ConnectionConfig config) throws ConnectionException {
		synchronized (CONNECTIONS) {
			Connection3 connection = CONNECTIONS.get(config.getId());
			if (connection == null || connection.isClosed()) {
				connection = Connector.getInstance().connect(config);
				CONNECTIONS.put(config.getId(), connection);
			}
			return connection;
		}
	}

	/** Closes and forgets all kept connections, e.g. after the stored passwords were re-keyed. */
	public static void clear() {
		synchronized (CONNECTIONS) {
			CONNECTIONS.values().forEach(Connection3::close);
			CONNECTIONS.clear();
		}
	}
}
