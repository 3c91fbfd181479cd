/*
 * Builds HTTP requests with the Google HTTP client library for the RestClient interface, keeping
 * one shared client per proxy and credential set. getOrCreate caches a single instance and
 * replaces it whenever the proxy, username or secret differ. The constructor builds a request
 * factory whose NetHttpTransport opens connections through an AuthenticatingConnectionFactory that
 * receives this client and its proxy. The transport also trusts certificates from the system trust
 * store, passed in as PEM. Each verb method builds a request from that factory and wraps it in a
 * GoogleRequestBuilder for the caller to finish.
 */
package t3.common.http.google;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import t3.common.lic2.KeyPairUtils;
import t3.common.http.HttpRequestBuilder;
import t3.common.http.RestClient;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.ssl.truststore.SystemTrustStore;
import t3.utils.ssl.truststore.TrustStoreException;

public class GoogleRestClient implements RestClient {
	/**
	 * The cached client, read and replaced only inside the synchronized getOrCreate.
	 */
	private static GoogleRestClient instance;
	private final Proxy proxy;

	/**
	 * Compared by getOrCreate to decide reuse; the connection factory is handed this whole client.
	 */
	final String username;
	final EncryptedCredentials secret;
	private final HttpRequestFactory requestFactory;

	// Reuses the cached client as long as proxy and credentials are unchanged.
	public static synchronized GoogleRestClient getOrCreate(final Proxy proxy, final String username, final EncryptedCredentials secret) {
		// Objects.equals counts two nulls as equal, so a null proxy matches a cached null proxy. A
		// call with a different username builds a new client, but callers that still hold the old
		// one can keep using it.
		if (instance == null ||
				!Objects.equals(instance.proxy, proxy) ||
				!Objects.equals(instance.username, username) ||
				!Objects.equals(instance.secret, secret)) {
			instance = new GoogleRestClient(proxy, username, secret);
		}

		return instance;
	}

	private GoogleRestClient(Proxy proxy, String username, EncryptedCredentials secret) {
		this.proxy = proxy;
		this.username = username;
		this.secret = secret;

		// Must follow the field assignments, because buildRequestFactory passes this and
		// this.proxy to the connection factory, which would otherwise see a null proxy.
		this.requestFactory = buildRequestFactory();
	}

	@Override
	public HttpRequestBuilder get(final URI uri) throws IOException {
		final HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(uri));

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder post(final URI uri) throws IOException {
		// Null content gives a POST with no body.
		final HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(uri), null);

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder postForm(final URI uri, final Map<String, String> params) throws IOException {
		// The map is sent as a form-encoded body.
		final HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(uri), new UrlEncodedContent(params));

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder postJson(final URI uri, final String json) throws IOException {
		final HttpRequest request = requestFactory.buildPostRequest(
				new GenericUrl(uri),
				new ByteArrayContent("application/json", json.getBytes(StandardCharsets.UTF_8))
		);

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder delete(final URI uri) throws IOException {
		final HttpRequest request = requestFactory.buildDeleteRequest(new GenericUrl(uri));

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder putJson(final URI uri, final String json) throws IOException {
		final HttpRequest request = requestFactory.buildPutRequest(
				new GenericUrl(uri),
				new ByteArrayContent("application/json", json.getBytes(StandardCharsets.UTF_8))
		);

		return new GoogleRequestBuilder(request);
	}

	@Override
	public HttpRequestBuilder patchJson(final URI uri, final String json) throws IOException {
		// Sent as a POST carrying an "X-HTTP-Method-Override: PATCH" header.
		final HttpRequest request = requestFactory.buildPostRequest(
				new GenericUrl(uri),
				new ByteArrayContent("application/json", json.getBytes(StandardCharsets.UTF_8))
		);

		return new GoogleRequestBuilder(request)
				.withHeader("X-HTTP-Method-Override", "PATCH");
	}

	private HttpRequestFactory buildRequestFactory() {
		final NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
		builder.setConnectionFactory(new AuthenticatingConnectionFactory(this, this.proxy));

		// Runs before build so the trusted certificates are part of the transport that build
		// creates.
		trustSystemCertificates(builder);

		final NetHttpTransport transport = builder.build();

		return transport.createRequestFactory();
	}

	private void trustSystemCertificates(final NetHttpTransport.Builder builder) {
		try {
			final List<Certificate> certificates = SystemTrustStore.load().getCertificates();
			final String pemContent = toPem(certificates);

			// The system trust store's certificates are handed to the transport as PEM.
			builder.trustCertificatesFromStream(new ByteArrayInputStream(pemContent.getBytes(StandardCharsets.UTF_8)));
		} catch (final TrustStoreException e) {
			// Failures are only logged, so the transport is still built, just without the system
			// certificates.
			Logger.error(e, "Cannot load system trust store");
		} catch (final IOException | GeneralSecurityException e) {
			Logger.error(e);
		}
	}

	private String toPem(final List<Certificate> certificates) throws IOException {
		final List<X509Certificate> x509Certificates = new ArrayList<>();

		for (final Certificate certificate : certificates) {
			// Certificates that are not X.509 are skipped with a warning, so the PEM holds only
			// X.509 entries.
			if (certificate instanceof X509Certificate) {
				x509Certificates.add((X509Certificate) certificate);
			} else {
				Logger.warn("Not a X.509 certificate: " + certificate);
			}
		}

		return KeyPairUtils.printInPemFormat(x509Certificates);
	}
}
