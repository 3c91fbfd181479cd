package app.eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import app.utils.connman.Connection3;
import t3.utils.connman.hosts.HostPort;

/**
 * Closes the connection when the widget it is attached to is disposed.
 */
class ConnectionCloseListener implements DisposeListener 
{	
	ConnectionCloseListener(AppWindow mainWindow, Connection3 connection, HostPort key)
	{
		this.owner = mainWindow;
		this.connection = connection;
		this.connectionKey = key;
	}
	final AppWindow owner;
	final Connection3 connection;
	final HostPort connectionKey;

	@Override
	public void widgetDisposed(DisposeEvent e) 
	{
		// Closes only when both a connection and a key were given. If either is null, disposal
		// leaves the connection open, as it does the connection open in the tree, which a tab for
		// a single server falls back to.
		if (connection != null && connectionKey != null && connection != owner.getController().getConnection(connection.getId(), false)) 
		{
			connection.close();
		}
	}
}
