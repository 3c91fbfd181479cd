/*
 * Gathers the CA certificates the system trusts into one list. It first takes the accepted issuers
 * of the runtime's default trust managers, then adds the certificate entries of the Windows root
 * store or the macOS keychain, chosen from the os.name property. Each load builds a new list, and
 * any failure is wrapped in TrustStoreException, so no partial list is returned.
 */
package t3.utils.ssl.truststore;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trusted CA certificates of the system: the Java runtime's trust store, plus the Windows root
 * store or the macOS keychain on those systems.
 */
public final class SystemTrustStore {
	private final List<Certificate> certificates;

	private SystemTrustStore(List<Certificate> certificates) {
		this.certificates = certificates;
	}

	public static SystemTrustStore load() throws TrustStoreException {
		try {
			List<Certificate> certificates = new ArrayList<>();
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the runtime's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					// No duplicates are removed, so a certificate held in both the runtime and the
					// system store appears twice.
					certificates.addAll(Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
				}
			}
			// The empty default keeps toLowerCase off a null; the English locale keeps the result
			// the same whatever the default locale is.
			String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
			// For example, "Windows 10" selects Windows-ROOT and "Mac OS X" selects KeychainStore,
			// while "Linux" gives null, so only the runtime's certificates are used.
			String osStore = os.startsWith("windows") ? "Windows-ROOT" : os.startsWith("mac") ? "KeychainStore" : null;
			if (osStore != null) {
				KeyStore store = KeyStore.getInstance(osStore);
				store.load(null, null);
				for (String alias : Collections.list(store.aliases())) {
					// Key entries are skipped; only certificate entries are trusted roots.
					if (store.isCertificateEntry(alias)) {
						certificates.add(store.getCertificate(alias));
					}
				}
			}
			return new SystemTrustStore(certificates);
		} catch (Exception e) {
			throw new TrustStoreException(e);
		}
	}

	public List<Certificate> getCertificates() {
		// Returns the list itself, so a caller that changes it changes this store's list.
		return certificates;
	}
}
