package t3.eldanex.gui.listeners;

import java.util.List;

import app.utils.connman.Connection3;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;

/**
 * A panel or tab that follows the connection tree: the open connections, items changed or removed
 * there. Each event has a default that ignores it.
 */
public interface ConnectionTreeListener {
	/** The open connections are now these. */
	default void updateConnections(List<Connection3> connections) {
	}

	/**
	 * An item (database or "database.collection") was removed.
	 *
	 * @return -1 when the panel shows that item and must close, otherwise 0
	 */
	default int checkItemRemoved(Connection3 connection, String itemFullName) {
		return 0;
	}

	/** An item of the database changed; collection and function are null when not concerned. */
	default void itemChanged(Connection3 connection, DatabaseNode database, NamedItem collection, String functionName) {
	}

	/** A database or, when collection is not null, a collection changed. */
	default void onItemChanged(Connection3 connection, String database, String collection) {
	}
}
