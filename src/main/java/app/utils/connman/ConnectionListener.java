package app.utils.connman;

/**
 * Told when an open connection changes, for example when it is closed.
 */
@FunctionalInterface
public interface ConnectionListener
{
	/**
	 * @param connection the connection that changed (a Connection3, or a SQL session for the SQL
	 *            connection store)
	 */
	void connectionChanged(Object connection);
}
