/*
 * Keeps the MongoDB connection rows in "connections.xml" through ConnectionList; the caller
 * decides whether saves are skipped.
 */
package t3.utils.connman.storage;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ConnectionConfig;

/**
 * The saved MongoDB connections and their folders.
 */
public class LegacyConnectionList extends ConnectionList<ConnectionConfig> {
	public LegacyConnectionList(boolean readOnly) {
		// Without a shell, errors are only logged, not shown.
		this(null, readOnly);
	}

	public LegacyConnectionList(Shell shell, boolean readOnly) {
		super(shell, readOnly);
	}

	@Override
	protected String getFileName() {
		return "connections.xml";
	}
}
