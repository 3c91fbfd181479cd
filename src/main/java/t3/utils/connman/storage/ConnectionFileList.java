/*
 * Keeps the SQL connection rows in "sql-connections.xml" through the XML storage of
 * ConnectionList, never read-only.
 */
package t3.utils.connman.storage;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ConnectionItem;

/**
 * The saved SQL database connections and their folders.
 */
public class ConnectionFileList extends ConnectionList<ConnectionItem> {
	public ConnectionFileList() {
		// Without a shell, errors are only logged.
		this(null);
	}

	public ConnectionFileList(Shell shell) {
		super(shell, false);
	}

	@Override
	protected String getFileName() {
		return "sql-connections.xml";
	}
}
