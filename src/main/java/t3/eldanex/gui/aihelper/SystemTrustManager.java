/*
 * Serves as the trust manager for the SSL socket factory of the AI request client. It forwards
 * every client and server check, and the accepted-issuer list, to one default X509 trust manager
 * that is resolved once at construction.
 */
package t3.eldanex.gui.aihelper;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates against the platform's default trust store.
 */
class SystemTrustManager implements X509TrustManager {
	final AiHelperPanel panel;
	private final X509TrustManager delegate;

	SystemTrustManager(AiHelperPanel panel2) {
		panel = panel2;
		delegate = defaultTrustManager();
	}

	/**
	 * A null KeyStore makes the factory load the JVM's default trust store, and the first X509
	 * manager it returns is used. A failed initialisation, or no X509 manager at all, raises
	 * IllegalStateException, so constructing this class can throw.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No default X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
