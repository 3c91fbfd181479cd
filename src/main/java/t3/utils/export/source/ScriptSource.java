/*
 * Names a saved connection by id, plus optional database and collection names. The connection
 * config is looked up in the ConnectionManager singleton on every call, so a connection that has
 * been removed shows as "Unknown connection" and makes isValid false. toMap writes the type name
 * and the three identifiers as strings; the map constructor reads the same keys back, and
 * ScriptSourceFactory.create uses "type" to choose the subclass. Display text nests connection >
 * database > collection and stops at the first blank name.
 */
package t3.utils.export.source;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

/**
 * A connection, database and collection that a script or an export runs against. Blank names
 * mean the whole connection or database.
 */
public abstract class ScriptSource implements ScriptSourceFactory {

    protected UUID connectionId;
    protected String database;
    protected String collection;

    protected ScriptSource(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    protected ScriptSource(Map map) {
        // The id is saved as a string; a missing or null entry restores a null id.
        this(map.get("connectionId") == null ? null : UUID.fromString((String) map.get("connectionId")),
                (String) map.get("database"), (String) map.get("collection"));
    }

    public abstract ScriptSourceType getType();

    public UUID getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }

    public void setCollectionName(String collection) {
        this.collection = collection;
    }

    /** The saved connection, or null when it is no longer in the connection manager. */
    public ConnectionConfig getConfig() {
        // A null id skips the lookup entirely.
        return connectionId == null ? null : ConnectionManager.getInstance().resolveConnection(connectionId);
    }

    public String getRootName() {
        ConnectionConfig config = getConfig();
        return config == null ? "Unknown connection" : config.getName();
    }

    public String getPrimaryElement() {
        return database;
    }

    public String getSecondaryElement() {
        return collection;
    }

    public String getPrimaryStyle() {
        return null;
    }

    public String getSecondaryStyle() {
        return null;
    }

    public boolean isValid() {
        // A source is valid only when it has an id and that id still resolves to a saved
        // connection.
        return connectionId != null && getConfig() != null;
    }

    @Override
    public boolean supportsSingleSource() {
        return true;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", getType().name());
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        return map;
    }

    public String getDisplayName() {
        return toString();
    }

    /** The connection name, then database and collection as qualifiers. */
    public StyledString getStyledText() {
        StyledString text = new StyledString(getRootName());
        // The collection is shown only under a non-blank database; for example, a blank database
        // with collection users shows just the connection name.
        if (database != null && !database.isEmpty()) {
            text.append(" > " + database, StyledString.QUALIFIER_STYLER);
            if (collection != null && !collection.isEmpty()) {
                text.append(" > " + collection, StyledString.QUALIFIER_STYLER);
            }
        }
        return text;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getRootName());
        if (database != null && !database.isEmpty()) {
            text.append(" > ").append(database);
            if (collection != null && !collection.isEmpty()) {
                text.append(" > ").append(collection);
            }
        }
        return text.toString();
    }
}
