package t3.utils.connman.errors;

/**
 * A connection name that doesn't follow the "folder/name" form.
 */
public class ConnectionNameException extends Exception {
	public ConnectionNameException(String message) {
		super(message);
	}
}
