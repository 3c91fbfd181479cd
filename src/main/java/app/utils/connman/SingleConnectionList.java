/*
 * One-item list that removeConnection hands to removeConnections. Being a mutable ArrayList, it
 * can take the descendants appended there; it also keeps the manager and the item.
 */
package app.utils.connman;

import java.util.ArrayList;

class SingleConnectionList extends ArrayList<ConnectionItem>
{
	final ConnectionManagerBase	manager;

	final ConnectionItem				connection;

	SingleConnectionList(final ConnectionManagerBase manager, final ConnectionItem connection)
	{
		super();
		this.manager = manager;
		this.connection = connection;
		add(this.connection);
	}

}
