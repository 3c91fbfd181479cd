package t3.utils.ssh;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.SshSettings;
import t3.utils.connman.hosts.HostPort;

/**
 * The SSH tunnel of an open connection: one session to the SSH server with a local port
 * forwarding from a free 127.0.0.1 port to each server. While open it can be found by the id of
 * its connection.
 */
public final class SshTunnel {
	private static final Map<UUID, SshTunnel> OPEN = new ConcurrentHashMap<>();

	private final UUID id;
	private final Session session;
	private final Map<HostPort, Integer> ports = new ConcurrentHashMap<>();

	private SshTunnel(UUID id, Session session) {
		this.id = id;
		this.session = session;
	}

	/**
	 * Signs in to the connection's SSH server and forwards a local port to each of the servers.
	 *
	 * @throws SshConnectException when the SSH server can't be reached or refuses the login
	 */
	public static SshTunnel open(ConnectionConfig config, List<HostPort> servers) throws SshConnectException {
		SshSettings ssh = config.getSshSettings();
		Session session = null;
		try {
			JSch jsch = new JSch();
			if (!ssh.getPrivateKeyPath().isEmpty()) {
				jsch.addIdentity(ssh.getPrivateKeyPath(), ssh.getPassphrase().isSet()
						? ssh.getPassphrase().getPlainText().getBytes(StandardCharsets.UTF_8) : null);
			}
			session = jsch.getSession(ssh.getUser(), ssh.getHost(), ssh.getPort());
			if (ssh.getPassword().isSet()) {
				session.setPassword(ssh.getPassword().getPlainText());
			}
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(config.connectTimeout);
			SshTunnel tunnel = new SshTunnel(config.getId(), session);
			for (HostPort server : servers) {
				tunnel.ports.put(server, session.setPortForwardingL("127.0.0.1", 0, server.getHost(), server.getPort()));
			}
			OPEN.putIfAbsent(tunnel.id, tunnel);
			return tunnel;
		} catch (JSchException e) {
			if (session != null) {
				session.disconnect();
			}
			throw new SshConnectException("SSH connection to " + ssh.getUser() + "@" + ssh.getHost() + ":" + ssh.getPort()
					+ " failed: " + e.getMessage());
		}
	}

	/**
	 * The tunnel open for the connection, or null
	 */
	public static SshTunnel find(UUID connectionId) {
		return OPEN.get(connectionId);
	}

	/**
	 * The local address forwarded to the server, or the server itself when it is not forwarded
	 */
	public HostPort forward(HostPort server) {
		Integer port = ports.get(server);
		return port == null ? server : new HostPort("127.0.0.1", port);
	}

	/**
	 * The server a forwarded local address leads to, or the address itself
	 */
	public HostPort server(HostPort local) {
		return ports.entrySet().stream().filter(e -> "127.0.0.1".equals(local.getHost()) && e.getValue() == local.getPort())
				.map(Map.Entry::getKey).findFirst().orElse(local);
	}

	/**
	 * The servers as "host:port,..." addressed through the tunnel
	 */
	public String address(List<HostPort> servers) {
		return servers.stream().map(s -> forward(s).toString()).collect(Collectors.joining(","));
	}

	public void close() {
		OPEN.remove(id, this);
		session.disconnect();
	}
}
