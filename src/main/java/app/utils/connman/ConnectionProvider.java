package app.utils.connman;

import java.util.List;

public interface ConnectionProvider
{

	/**
	 * Get connection items provided by this lookup, if any
	 */
	List<ConnectionItem> getConnections();

	/**
	 * Describes this provider, by default its class name
	 */
	public default String describe()
	{
		return getClass().getName();
	}

	/**
	 * Shared instance with no connections and an empty description.
	 */
	public static final ConnectionProvider	EMPTY	= new EmptyConnectionProvider();
}
