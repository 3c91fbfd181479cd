package t3.utils.ssl.truststore;

/**
 * The system trust store could not be read.
 */
public class TrustStoreException extends Exception {
	public TrustStoreException(Throwable cause) {
		super(cause);
	}
}
