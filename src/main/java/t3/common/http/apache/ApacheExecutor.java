/*
 * Sends one Apache HttpClient request and converts the response into an HttpResult. Each call
 * builds a fresh client, with optional proxy routing and an SSL socket factory from SslProvider.
 * The client is closed once the body has been read, so connections are not reused across calls.
 * Response headers that repeat are gathered into one list per name, in the order they arrive.
 */
package t3.common.http.apache;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.pmw.tinylog.Logger;

import t3.common.http.HttpResult;
import t3.common.net.proxy.ProxyResolver;
import t3.utils.http.HttpClientConfigurer;
import t3.utils.ssl.SslProvider;
import t3.utils.ssl.SslSetupException;

class ApacheExecutor {

	HttpResult execute(final HttpUriRequest request, final ProxySelector proxySelector) throws IOException {
		// The body must be read inside this block, because closing the client ends the connection
		// that the entity streams from.
		try (final CloseableHttpClient client = createClient(request.getURI(), proxySelector)) {
			final HttpResponse response = client.execute(request);
			final StatusLine statusLine = response.getStatusLine();

			final Map<String, List<String>> headers = new HashMap<>();
			for (final Header header : response.getAllHeaders()) {
				// Names are kept exactly as the server sent them; HttpResult lower-cases them
				// afterwards.
				headers.computeIfAbsent(header.getName(), (name) -> new ArrayList<>()).add(header.getValue());
			}

			return new HttpResult(
					statusLine.getStatusCode(),
					statusLine.getReasonPhrase(),
					headers,
					response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "");
		}
	}

	private static CloseableHttpClient createClient(final URI uri, ProxySelector proxySelector) {
		final HttpClientBuilder httpClient = HttpClients.custom();

		// A null selector skips proxy configuration, and the client connects directly.
		if (proxySelector != null) {
			HttpClientConfigurer.configureProxy(httpClient, ProxyResolver.resolve(proxySelector, uri));
		}

		configureSsl(httpClient);

		return httpClient.build();
	}

	/**
	 * If trust setup fails, the error is logged and the builder keeps its default SSL socket
	 * factory. The request still goes ahead, and the default hostname verifier stays in place when
	 * setup succeeds.
	 */
	private static void configureSsl(HttpClientBuilder httpClientBuilder) {
		try {
			final SslProvider sslProvider = SslProvider.getInstance();
			final SSLSocketFactory sslSocketFactory = sslProvider.createTrustContext().getSocketFactory();

			httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(
					sslSocketFactory,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier()
			));
		} catch (SslSetupException e) {
			Logger.error(e, "Cannot load system trust store");
		}
	}
}
