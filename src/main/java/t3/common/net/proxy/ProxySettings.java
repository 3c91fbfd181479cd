/*
 * Holds an immutable proxy configuration. getProxy turns it into a java.net.Proxy, giving NO_PROXY
 * for a blank host or the DIRECT type. getProxySelector wraps that one proxy in a selector that
 * gives the same answer for every URI. The login fields are only stored and returned.
 */
package t3.common.net.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The proxy the user configured in the settings, with its login. A blank host means no proxy.
 */
public class ProxySettings {

	private final Proxy.Type type;
	private final String host;
	private final int port;
	private final String username;
	private final EncryptedCredentials password;

	public ProxySettings(Proxy.Type type, String host, int port, String username, EncryptedCredentials password) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public Proxy.Type getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public EncryptedCredentials getPassword() {
		return password;
	}

	public Proxy getProxy() {
		if (StringUtils.isBlank(host) || type == Proxy.Type.DIRECT) {
			return Proxy.NO_PROXY;
		}
		// The address is left unresolved, so the host name is looked up at connect time.
		// createUnresolved throws IllegalArgumentException for a port outside 0 to 65535.
		return new Proxy(type, InetSocketAddress.createUnresolved(host, port));
	}

	public ProxySelector getProxySelector() {
		// The proxy is computed once, when the selector is built, and shared by every select call.
		final Proxy proxy = getProxy();
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				// A failure is only logged; the selector's answer stays the same for later
				// connections.
				Logger.warn(e, "Connection to proxy " + address + " failed for " + uri);
			}
		};
	}
}
