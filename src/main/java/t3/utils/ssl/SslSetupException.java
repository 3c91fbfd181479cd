package t3.utils.ssl;

/**
 * The SSL context could not be built.
 */
public class SslSetupException extends Exception {
	public SslSetupException(Throwable cause) {
		super(cause);
	}
}
