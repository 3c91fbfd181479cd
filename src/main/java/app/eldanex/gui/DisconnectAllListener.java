/*
 * Calls removeMissingConnections with the given list and an empty selected set, where
 * DisconnectOthersListener passes the selection instead.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Set;

/**
 * Disconnects every open connection.
 */
class DisconnectAllListener extends MenuRunListener
{
	DisconnectAllListener(ConnectionTree owner, List connections)
	{
		super(() -> owner.removeMissingConnections(connections, Set.of()));
	}
}
