package t3.utils.connman.hosts;

/**
 * A host address or connection string that can't be parsed.
 */
public class HostParseException extends Exception {
	public HostParseException(String message) {
		super(message);
	}
}
