package t3.common.net.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Picks the proxy a proxy selector gives for an address.
 */
public final class ProxyResolver {

	private ProxyResolver() {
	}

	/**
	 * The first proxy the selector lists for the URI, or NO_PROXY when it lists none.
	 */
	public static Proxy resolve(ProxySelector selector, URI uri) {
		final List<Proxy> proxies = selector.select(uri);
		return proxies == null || proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
	}
}
