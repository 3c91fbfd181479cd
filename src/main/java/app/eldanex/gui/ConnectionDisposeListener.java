package app.eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import app.utils.connman.Connection3;
import t3.utils.connman.hosts.HostPort;

/**
 * Closes the connection when the widget this listener is attached to is disposed.
 */
class ConnectionDisposeListener implements DisposeListener {

	final AppWindow owner;
	final Connection3 connection;
	final HostPort connectionHandle;

	ConnectionDisposeListener(AppWindow owner, Connection3 connection,
		HostPort connectionHandle) {

		this.owner = owner;
		this.connection = connection;
		this.connectionHandle = connectionHandle;
	}

	@Override
	public void widgetDisposed(DisposeEvent event) {
		// The close happens only when both the connection and its handle are non-null, and never to
		// the connection open in the tree, which a tab for a single server falls back to.
		if (connection != null && connectionHandle != null && connection != owner.getController().getConnection(connection.getId(), false)) {
			connection.close();
		}
	}
}
