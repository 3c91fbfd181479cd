package t3.solrinia;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;

import app.utils.connman.Connection3;

/**
 * The collection or view a schema analysis runs on, with its connection and the query and
 * projection that select the documents. A connection that is not foreign-owned belongs to the
 * owner that set it and is closed when that owner releases it.
 */
public class CollectionTarget {
    private final String databaseName;
    private String collectionName;
    private final boolean view;
    private Connection3 connection;
    private Object owner;
    private boolean foreignOwned = true;
    private String query;
    private String projection;

    public CollectionTarget(String databaseName, String collectionName, Boolean view) {
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.view = Boolean.TRUE.equals(view);
    }

    public Optional<Connection3> getConnection() {
        return Optional.ofNullable(connection);
    }

    public void setConnection(Object owner, Connection3 connection, boolean foreignOwned) {
        this.owner = owner;
        this.connection = connection;
        this.foreignOwned = foreignOwned;
    }

    /** Closes the connection when it belongs to the owner; a foreign-owned one stays open. */
    public void release(Object owner) {
        if (connection != null && !foreignOwned && owner == this.owner) {
            connection.close();
            connection = null;
        }
    }

    public boolean isConnectionForeignOwned() {
        return foreignOwned;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public boolean isView() {
        return view;
    }

    public Optional<String> getQuery() {
        return Optional.ofNullable(query);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Optional<String> getProjection() {
        return Optional.ofNullable(projection);
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    /** The colour the connection tree gives the collection, or null. */
    public Color getColor() {
        return connection == null ? null
                : connection.getAppearance().getColor(databaseName, view ? "$Views" : "$Collections", collectionName);
    }
}
