/*
 * Builds PostgreSQL connectors for two SQL formats and opens sessions through the PostgreSQL JDBC
 * driver. connect passes credentials and the database name as properties, opens a handle that
 * supplies host and port, and builds a PostgresSession with a PostgresTimestampConverter. Unlike
 * the MySQL connector, it issues no database switch after connecting. The handle closes with the
 * session, or right away on failure.
 */
package jdbc;

import java.sql.Connection;
import java.util.Properties;

import t3.sqlnosql.SqlFormat;

public class PostgresConnector extends AbstractConnector {

    private PostgresConnector(SqlFormat format) {
        super(format);
    }

    /**
     * Create a new connector to PostgreSQL.
     * 
     * @return a new connector
     */
    public static PostgresConnector postgres() {
        return new PostgresConnector(SqlFormat.POSTGRE);
    }

    /**
     * Create a new connector to PostgreSQL, Version 9.2.
     * 
     * @return a new connector
     */
    public static PostgresConnector postgres92() {
        return new PostgresConnector(SqlFormat.POSTGRE_9_2);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        return new t3.sqlnosql.f.PostgresStatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        // The database name goes both into the properties and into the URL path.
        props.put("database", getSettings().getDatabaseName());
        // Extra properties are added last, so they can override the three keys above.
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        try {
            Connection conn = this.openConnection("jdbc:postgresql://" + h.getHost() + ":" + h.getPort() + "/"
                    + getSettings().getDatabaseName(), props);
            JdbcSession session = new PostgresSession(this, getSettings(), conn, this::createStatementBuilder,
                    new PostgresTimestampConverter());
            return session.onClose(h::close);
        } catch (Exception e) {
            // The handle is closed before rethrowing, so a failed connect does not leave it open.
            h.close();
            throw e;
        }
    }

}
