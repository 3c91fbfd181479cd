/*
 * Creates MySQL connectors bound to a SQL format and opens JDBC sessions over a MariaDB driver
 * URL. The connect method opens a connection handle, connects with credentials and UTC time
 * settings, and wraps the connection in a MySqlSession that optionally switches database. The
 * handle is released when the session closes, or at once if setup fails.
 */
package jdbc;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.util.Properties;

import t3.sqlnosql.SqlFormat;

public class MySqlConnector extends AbstractConnector {

    private MySqlConnector(SqlFormat format) {
        super(format);
    }

    /**
     * Create a new connector to MySQL.
     * 
     * @return a new connector
     */
    public static MySqlConnector mysql() {
        return new MySqlConnector(SqlFormat.MYSQL);
    }

    /**
     * Create a new connector to MySQL, Version 5.7.
     * 
     * @return a new connector
     */
    public static MySqlConnector mysql57() {
        return new MySqlConnector(SqlFormat.MYSQL_5_7);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        return new t3.sqlnosql.f.MySqlStatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        props.put("useLegacyDatetimeCode", "false");
        props.put("serverTimezone", "UTC");
        // Extra properties go in last, so any matching key, such as serverTimezone, overrides the
        // defaults above.
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        String databaseName = getSettings().getDatabaseName();
        try {
            Connection conn = this.openConnection(
                    "jdbc:mariadb://" + h.getHost() + ":" + h.getPort() + "/" + Strings.nullToEmpty(databaseName), props);
            JdbcSession session = new MySqlSession(getSettings(), conn, this::createStatementBuilder,
                    new EpochValueConverter());
            if (!Strings.isNullOrEmpty(databaseName)) {
                log.info(String.format("Switch to database: %s", databaseName));
                try {
                    session.switchDatabase(databaseName);
                } catch (Exception e) {
                    // The session is never returned here, so the connection is closed now; a close
                    // failure is kept as suppressed so the switch error is still thrown.
                    try {
                        conn.close();
                    } catch (Exception suppressed) {
                        e.addSuppressed(suppressed);
                    }
                    throw e;
                }
            }
            // The handle's close is tied to the session's close, so the handle stays open while
            // the session is in use.
            return session.onClose(h::close);
        } catch (Exception e) {
            // This catch also receives the rethrown switch error, so the handle is closed on every
            // failed connect.
            h.close();
            throw e;
        }
    }

}
