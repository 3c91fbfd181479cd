/*
 * Identifies a database connection, optionally narrowed to a schema and then a table, and renders
 * it as a path with " > " between parts. Both renderers look the connection up by UUID in the
 * application window's controller each time they are called, so the text shows the connection's
 * current name. Each renderer returns an empty result when that lookup finds nothing. equals and
 * hashCode cover all three fields, so instances can serve as hash keys.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionItem;
import app.utils.connman.ConnectionConfig;

public class ColumnPath {
	// fields
	private final UUID connectionUuid;
	private final String schemaName; // can be null
	/**
	 * Rendered only when schemaName is non-null, so a table without a schema renders as the
	 * connection name alone.
	 */
	private final String tableName; // can be null
	// public static methods
	public static ColumnPath create(UUID connectionUuid, String schemaName, String tableName) {
		// The constructor is private, so this factory is the only way to build a path.
		return new ColumnPath(connectionUuid, schemaName, tableName);
	}
	// private construction methods
	private ColumnPath(UUID connectionUuid, String schemaName, String tableName) {
		super();
		this.connectionUuid = connectionUuid;
		this.schemaName = schemaName;
		this.tableName = tableName;
	}
	// getters

	public UUID getConnectionUuid() {
		return connectionUuid;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}
	// public methods

	public String toPathString() {

		StringBuilder sb = new StringBuilder();

		// Example: connection named "Prod", schema "HR" and a null table give "Prod > HR"; a UUID
		// unknown to the controller gives "".
		ConnectionConfig cc = AppWindow.getInstance().getController().getConnections().get(connectionUuid);

		if (cc != null) {
			sb.append(cc.getName());

			String sep = " > ";
			if (schemaName == null) {
				return sb.toString();
			}

			sb.append(sep).append(schemaName);

			if (tableName == null) {
				return sb.toString();
			}

			sb.append(sep).append(tableName);

			return sb.toString();

		} else {
			return "";
		}

	}

	/**
	 * Same as toPathString, but the schema and table parts use display names from ConnectionItem.
	 */
	public StyledString toStyledString() {

		StyledString ss = new StyledString();

		ConnectionConfig cc = AppWindow.getInstance().getController().getConnections().get(connectionUuid);

		if (cc != null) {
			ss.append(cc.getName());

			String sep = " > ";
			if (schemaName == null) {
				return ss;
			}

			// Unlike toPathString, the raw schema and table names are passed through
			// ConnectionItem together with the config before being appended.
			ss.append(sep).append(ConnectionItem.getSchemaDisplayName(cc, schemaName));

			if (tableName == null) {
				return ss;
			}

			ss.append(sep).append(ConnectionItem.getTableDisplayName(cc, schemaName, tableName));

			return ss;

		} else {
			ss = new StyledString("");
			return ss;
		}

	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColumnPath)) {
			return false;
		}

		ColumnPath other = (ColumnPath) o;
		// Dereferences this instance's connectionUuid, so it must be non-null; schema and table
		// compare null-safely, so two paths that both stop at the same schema are equal.
		return connectionUuid.equals(other.connectionUuid) && Objects.equals(schemaName, other.schemaName) && Objects.equals(tableName, other.tableName);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, which keeps equal paths in the same
		// hash bucket.
		return Objects.hash(connectionUuid, schemaName, tableName);
	}
}
