/*
 * Opens DB2 sessions. It builds a JCC URL from the handle's host and port and the settings'
 * database name, and passes the user, password and extra properties as driver properties. The
 * session it returns lists schema names through getSchemas() and converts values with
 * EpochValueConverter. The handle is tied to the session's close, or closed at once if connecting
 * fails.
 */
package jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlFormat;

/**
 * Connects to IBM DB2 through IBM's JCC driver. A
 * connection reaches one database, whose schemas the session lists.
 */
public class Db2Connector extends AbstractConnector {

    private Db2Connector(SqlFormat format) {
        super(format);
    }

    public static Db2Connector db2() {
        return new Db2Connector(SqlFormat.DB2);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        return new t3.sqlnosql.f.StatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        // Added after user and password, so an extra property with either name replaces them.
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        try {
            Connection conn = this.openConnection("jdbc:db2://" + h.getHost() + ":" + h.getPort() + "/"
                    + getSettings().getDatabaseName(), props);
            JdbcSession session = new JdbcSession(getSettings(), conn, this::createStatementBuilder,
                    new EpochValueConverter()) {
                @Override
                public List<String> listSchemaNames() {
                    return getSchemas().stream().map(s -> s.getName()).collect(Collectors.toList());
                }
            };
            // The handle is closed when the session is closed.
            return session.onClose(h::close);
        } catch (Exception e) {
            // Connecting failed, so no session owns the handle; it is closed here before the
            // exception goes on to open().
            h.close();
            throw e;
        }
    }

}
