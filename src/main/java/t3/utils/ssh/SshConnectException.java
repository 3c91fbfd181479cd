package t3.utils.ssh;

import app.utils.connman.ConnectionException;

/**
 * The SSH tunnel of a connection could not be opened.
 */
public class SshConnectException extends ConnectionException {
	public SshConnectException(String message) {
		super(message);
	}
}
