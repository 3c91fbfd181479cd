/*
 * Base for the JDBC connectors of each SQL dialect. A caller sets the settings with withSettings
 * and then calls open(). open() runs the subclass's connect() and turns any failure into an
 * SqlException. Subclasses build the URL and properties from the settings, take host and port from
 * openHandle(), and get the JDBC connection through openConnection().
 */
package jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import t3.sqlnosql.SqlException;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;

/**
 * Opens JDBC sessions to one SQL dialect: given the settings, open() connects and hands back a
 * session.
 */
public abstract class AbstractConnector {

    protected final Logger log = Logger.getLogger(getClass().getName());
    protected final SqlFormat format;
    /**
     * Must be set through withSettings before open(); openHandle and the subclasses' connect()
     * read it directly.
     */
    private ConnectionSettings settings;

    protected AbstractConnector(SqlFormat format) {
        this.format = format;
    }

    public SqlFormat getFormat() {
        return format;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    /**
     * Returns this, so a factory call, withSettings and open() can be chained.
     */
    public AbstractConnector withSettings(ConnectionSettings settings) {
        this.settings = settings;
        return this;
    }

    public abstract t3.sqlnosql.f.StatementBuilder createStatementBuilder();

    protected abstract JdbcSession connect() throws Exception;

    /**
     * Connects with the settings given; any failure reaches the caller as an SqlException.
     */
    public JdbcSession open() throws SqlException {
        try {
            return connect();
        } catch (SqlException e) {
            // An SqlException is rethrown unchanged so it is not wrapped twice; any other
            // exception becomes an SqlException with the same message and cause.
            throw e;
        } catch (Exception e) {
            throw new SqlException(e.getMessage(), e);
        }
    }

    /**
     * Host and port come from the settings; subclasses build their URL from this handle, not from
     * the settings directly.
     */
    protected ConnectionHandle openHandle() {
        return new ConnectionHandle(settings.getHost(), settings.getPort());
    }

    protected Connection openConnection(String url, Properties props) throws SQLException {
        return DriverManager.getConnection(url, props);
    }

}
