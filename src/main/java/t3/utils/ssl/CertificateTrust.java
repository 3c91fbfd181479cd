package t3.utils.ssl;

/**
 * How a connection trusts the server's TLS certificate: against a root CA file, or any certificate.
 */
public enum CertificateTrust {
	FROM_FILE,
	ACCEPT_ANY;

	/**
	 * The value of the stored name (case is ignored), or null for an unknown or empty one.
	 */
	public static CertificateTrust fromString(String name) {
		for (CertificateTrust trust : values()) {
			if (trust.name().equalsIgnoreCase(name)) {
				return trust;
			}
		}
		return null;
	}
}
