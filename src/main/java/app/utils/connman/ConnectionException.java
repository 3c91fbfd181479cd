package app.utils.connman;

/**
 * A connection could not be opened or used; the message says why in words for the user.
 */
public class ConnectionException extends Exception
{
	public ConnectionException(final String message)
	{
		super(message);
	}

	public ConnectionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
