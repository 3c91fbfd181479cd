package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.TextUtils2;
import app.utils.connman.ConnectionManager;
import t3.utils.export.ExportDescribable;

/**
 * {@link NamespaceEndpoint} represents a MongoDB {@code database}:{@code collection} tuple,
 * along with a {@link UUID} of the connection which contains that {@code database}:{@code collection}.
 * Use {@link #getConnectionId()} to retrieve the {@link UUID} of that connection and use
 * the {@link ConnectionManager} via {@link ConnectionManager#getInstance()} to retrieve
 * stored connection data.
 */
public class NamespaceEndpoint implements ExportDescribable {
    /**
     * Database and collection are fixed. Only the connection id can change, which lets the job
     * repoint existing endpoints.
     */
    private final String database;
    private final String collection;
    private UUID connectionId;

    public NamespaceEndpoint(String database, String collection, UUID connectionId) {
        this.database = database;
        this.collection = collection;
        this.connectionId = connectionId;
    }

    /**
     * @return The {@link UUID} under which this MongoDB collection and database is stored.
     * Use {@link ConnectionManager#getInstance()} for further retrieval.
     */
    public UUID getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    public String toDisplayString() {
        // For example, database "shop" and collection "orders" display as "shop > orders".
        return database + " > " + collection;
    }

    @Override
    public StyledString toStyledString() {
        StyledString string = TextUtils2.styled(database, getDatabaseStyle());
        string.append(" > ");
        string.append(TextUtils2.styled(collection, getCollectionStyle()));
        return string;
    }

    @Override
    public String getDatabase() {
        return this.database;
    }

    @Override
    public String getCollection() {
        return this.collection;
    }

    @Override
    public String getDatabaseStyle() {
        // Looked up on every call, so the style follows the connection manager's current state.
        return databaseStyleOf(ConnectionManager.getInstance().getConnection(connectionId));
    }

    @Override
    public String getCollectionStyle() {
        return collectionStyleOf(ConnectionManager.getInstance().getConnection(connectionId));
    }
}
