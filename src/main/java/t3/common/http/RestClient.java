/*
 * Defines request building by HTTP verb and adds static factories that pick a proxy from
 * application settings. The factories return the shared GoogleRestClient for that proxy and the
 * proxy credentials. The JsonElement overloads serialize their argument with toString and delegate
 * to the String variants, so an implementation only has to supply the String forms.
 */
package t3.common.http;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Map;

import t3.common.http.google.GoogleRestClient;
import t3.utils.settings.AppSettings;

public interface RestClient {

	/**
	 * Reads the process-wide AppSettings instance on every call. The settings are therefore
	 * checked afresh each time, not captured once.
	 */
	static RestClient createDefault() {
		final AppSettings appSettings = AppSettings.getInstance();
		return RestClient.create(appSettings);
	}

	static RestClient create(final AppSettings appSettings) {
		final Proxy proxy = proxyFor(appSettings);

		// GoogleRestClient keeps one cached instance and rebuilds it only when the proxy, username
		// or secret differ. Repeated calls with unchanged settings return the same client.
		return GoogleRestClient.getOrCreate(proxy, appSettings.getProxySettings().getUsername(), appSettings.getProxySettings().getPassword());
	}

	private static ProxySelector proxySelectorFromAppProperties(final AppSettings appSettings) {
		if (appSettings.useCustomProxy()) {
			return appSettings.getProxySettings().getProxySelector();
		}

		final java.net.Proxy proxy = appSettings.getDefaultProxy();
		final SocketAddress socketAddress = proxy.address();
		if (socketAddress instanceof InetSocketAddress) {
			return ProxySelector.of((InetSocketAddress) socketAddress);
		}
		return null;
	}

	// A DIRECT proxy is treated as no proxy at all.
	private static Proxy proxyFor(final AppSettings appSettings) {
		// A custom proxy takes precedence and is returned exactly as configured. The DIRECT check
		// below applies only to the default proxy.
		if (appSettings.useCustomProxy()) {
			return appSettings.getProxySettings().getProxy();
		}

		final Proxy proxy = appSettings.getDefaultProxy();
		// A null default proxy passes through unchanged as null.
		if (proxy != null) {
			if (proxy.type() == Proxy.Type.DIRECT) {
				return null;
			}
		}
		return proxy;
	}

	HttpRequestBuilder get(final URI uri) throws IOException;

	HttpRequestBuilder post(final URI uri) throws IOException;

	HttpRequestBuilder postForm(final URI uri, final Map<String, String> params) throws IOException;

	/**
	 * Gson's toString produces compact JSON text, which is then sent as the request body.
	 */
	default HttpRequestBuilder postJson(final URI uri, final JsonElement json) throws IOException {
		return postJson(uri, json.toString());
	}

	HttpRequestBuilder postJson(final URI uri, String json) throws IOException;

	HttpRequestBuilder delete(final URI uri) throws IOException;

	default HttpRequestBuilder putJson(final URI uri, final JsonElement json) throws IOException {
		return putJson(uri, json.toString());
	}

	HttpRequestBuilder putJson(final URI uri, String json) throws IOException;

	default HttpRequestBuilder patchJson(final URI uri, final JsonElement json) throws IOException {
		return patchJson(uri, json.toString());
	}

	HttpRequestBuilder patchJson(final URI uri, String json) throws IOException;
}
