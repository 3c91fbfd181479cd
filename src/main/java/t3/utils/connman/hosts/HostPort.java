/*
 * Value that holds one server's host and port. parse turns user text into an instance, and
 * toString writes it back in the same form, bracketing IPv6 hosts so the two round-trip. equals
 * and hashCode compare both parts, so instances work as map keys and in host lists.
 */
package t3.utils.connman.hosts;

import java.util.Objects;

/**
 * The address of one MongoDB server: host name and port, written as "host:port".
 */
public class HostPort {
	public static final int DEFAULT_PORT = 27017;

	private String host;
	private int port;

	public HostPort() {
		this("localhost", DEFAULT_PORT);
	}

	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public HostPort(HostPort other) {
		this(other.host, other.port);
	}

	/**
	 * Parses "host", "host:port" or "[ipv6]:port"; the port defaults to 27017.
	 */
	public static HostPort parse(String address) throws HostParseException {
		String text = address == null ? "" : address.trim();
		if (text.isEmpty()) {
			throw new HostParseException("Empty host address");
		}
		String host = text;
		String port = null;
		// For bracketed IPv6, '[::1]:27018' gives host '::1' and port 27018; text after ']' that
		// does not start with a colon is ignored and the default port is used.
		if (text.startsWith("[") && text.indexOf(']') > 0) {
			host = text.substring(1, text.indexOf(']'));
			String rest = text.substring(text.indexOf(']') + 1);
			port = rest.startsWith(":") ? rest.substring(1) : null;
		} else if (text.indexOf(':') > 0 && text.indexOf(':') == text.lastIndexOf(':')) {
			host = text.substring(0, text.indexOf(':'));
			port = text.substring(text.indexOf(':') + 1);
		}
		if (host.isEmpty()) {
			throw new HostParseException("Missing host name in host address: " + address);
		}
		try {
			int number = port == null ? DEFAULT_PORT : Integer.parseInt(port.trim());
			// Ports 0 to 65535 are accepted; a non-number such as 'db:abc' is caught below and
			// reported as an invalid port.
			if (number < 0 || number > 65535) {
				throw new HostParseException("Port out of range in host address: " + address);
			}
			return new HostPort(host, number);
		} catch (NumberFormatException e) {
			throw new HostParseException("Invalid port in host address: " + address);
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDisplayName() {
		return toString();
	}

	@Override
	public String toString() {
		// Hosts containing a colon are bracketed, so '::1' with port 27017 prints as '[::1]:27017'
		// and parses back to the same value.
		return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HostPort && port == ((HostPort) o).port && Objects.equals(host, ((HostPort) o).host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port);
	}
}
