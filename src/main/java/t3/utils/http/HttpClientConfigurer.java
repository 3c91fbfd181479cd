package t3.utils.http;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.pmw.tinylog.Logger;

/**
 * Applies settings to an Apache HTTP client builder.
 */
public final class HttpClientConfigurer {

	private HttpClientConfigurer() {
	}

	/**
	 * Routes the client through an HTTP proxy. A direct connection leaves the builder as it is;
	 * other proxy types are not supported by the client and are skipped.
	 */
	public static void configureProxy(HttpClientBuilder builder, Proxy proxy) {
		if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			final InetSocketAddress address = (InetSocketAddress) proxy.address();
			builder.setProxy(new HttpHost(address.getHostString(), address.getPort()));
		} else if (proxy.type() != Proxy.Type.DIRECT) {
			Logger.warn("Proxy type " + proxy.type() + " is not supported here, connecting directly");
		}
	}
}
