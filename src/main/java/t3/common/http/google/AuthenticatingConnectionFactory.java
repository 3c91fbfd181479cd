/*
 * Opens connections through the given proxy. When the owning client holds a non-blank username and
 * a non-null secret, it also attaches a per-connection ProxyAuthenticator. The client's fields are
 * read at each open, so they must be set before the first connection is made.
 */
package t3.common.http.google;

import com.google.api.client.http.javanet.DefaultConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

import t3.common.http.auth.ProxyAuthenticator;

class AuthenticatingConnectionFactory extends DefaultConnectionFactory {
	final GoogleRestClient client;

	AuthenticatingConnectionFactory(final GoogleRestClient client, final Proxy proxy) {
		super(proxy);

		this.client = client;
	}

	@Override
	public HttpURLConnection openConnection(URL url) throws IOException {
		final HttpURLConnection connection = super.openConnection(url);

		// A blank username or a null secret leaves the connection without an authenticator.
		if (StringUtils.isNotBlank(client.username) && client.secret != null) {
			connection.setAuthenticator(new ProxyAuthenticator(client.username, client.secret));
		}

		return connection;
	}
}
