/*
 * Builds TLS contexts whose trust manager accepts the CA certificates that SystemTrustStore
 * gathers, and keeps one shared context. getSslContext builds that context on its first call and
 * returns it afterwards, while createTrustContext builds a fresh one on each call. Any failure
 * while reading certificates or setting up the factories is wrapped in SslSetupException.
 */
package t3.utils.ssl;

import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import t3.utils.ssl.truststore.SystemTrustStore;

/**
 * SSL contexts for the program's own HTTPS calls, trusting the certificates of the system trust
 * store.
 */
public final class SslProvider {
	private static final SslProvider INSTANCE = new SslProvider();
	private SSLContext sslContext;

	private SslProvider() {
	}

	public static SslProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * The shared context, built on first use.
	 */
	public synchronized SSLContext getSslContext() throws SslSetupException {
		// The method is synchronized, so two threads calling it first at the same time still build
		// only one context.
		if (sslContext == null) {
			sslContext = createTrustContext();
		}
		return sslContext;
	}

	public SSLContext createTrustContext() throws SslSetupException {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls starts an empty in-memory store; setCertificateEntry throws on a
			// store that was never loaded.
			trusted.load(null, null);
			int i = 0;
			for (Certificate certificate : SystemTrustStore.load().getCertificates()) {
				// Aliases run ca0, ca1, ca2 and so on, one per certificate, so no entry replaces
				// another, even for a certificate listed twice.
				trusted.setCertificateEntry("ca" + i++, certificate);
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			// No key managers means no client certificate is offered; a null random source lets
			// the context use its default.
			context.init(null, factory.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new SslSetupException(e);
		}
	}
}
