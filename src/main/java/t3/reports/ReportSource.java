/*
 * Describes a report's collection or view together with the connection that reads it, and is built
 * only through its two factories.
 */
package t3.reports;

import java.util.Optional;

import app.utils.connman.Connection3;
import t3.solrinia.CollectionTarget;

/**
 * The collection or view a report (or a schema analysis) reads, with the connection to read it
 * through.
 */
public class ReportSource extends CollectionTarget {

    /**
     * The two factories differ only in the view flag passed on to the base target.
     */
    private ReportSource(Connection3 connection, boolean foreignOwned, String databaseName, String name, boolean view) {
        super(databaseName, name, view);
        setConnection(null, connection, foreignOwned);
    }

    public static ReportSource forCollection(Connection3 connection, boolean foreignOwned, String databaseName, String collectionName) {
        return new ReportSource(connection, foreignOwned, databaseName, collectionName, false);
    }

    public static ReportSource forView(Connection3 connection, boolean foreignOwned, String databaseName, String viewName) {
        return new ReportSource(connection, foreignOwned, databaseName, viewName, true);
    }

    /**
     * Another name for getConnection().
     */
    public Optional<Connection3> getServer() {
        return getConnection();
    }
}
