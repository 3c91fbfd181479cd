package app.eldanex.gui;

import java.util.List;
import java.util.Set;

/**
 * Disconnects the open connections that are not selected.
 */
class DisconnectOthersListener extends MenuRunListener
{
	DisconnectOthersListener(ConnectionTree owner, List connections, Set selected)
	{
		super(() -> owner.removeMissingConnections(connections, selected));
	}
}
