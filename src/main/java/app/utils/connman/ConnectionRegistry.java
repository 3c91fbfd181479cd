package app.utils.connman;

import java.util.UUID;

/**
 * Gives code without access to the main window the connection manager of the running program.
 */
public final class ConnectionRegistry
{
	private static volatile ConnectionRegistry	instance;

	private final ConnectionManager				manager;

	private ConnectionRegistry(final ConnectionManager manager)
	{
		this.manager = manager;
	}

	public static void register(final ConnectionManager manager)
	{
		instance = new ConnectionRegistry(manager);
	}

	/**
	 * The registry of the connection manager registered at start; IllegalStateException before
	 */
	public static ConnectionRegistry getInstance()
	{
		if (instance == null) throw new IllegalStateException("No connection manager registered");
		return instance;
	}

	/**
	 * True when a MongoDB or SQL connection with this id is saved
	 */
	public boolean isActive(final UUID connectionId)
	{
		return manager.hasConnection(connectionId) || ProductLicense.getInstance().hasConnection(connectionId);
	}
}
