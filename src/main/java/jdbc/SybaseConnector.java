/*
 * Opens Sybase ASE sessions through a jTDS URL. The user, password and extra properties from the
 * settings go into the driver properties. It shares the SQL Server statement builder and
 * MsSqlSession, so switching database is done with USE. The database is added to the URL only when
 * one is set.
 */
package jdbc;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.util.Properties;

import t3.sqlnosql.SqlFormat;

/**
 * Connects to Sybase ASE through the jTDS driver.
 */
public class SybaseConnector extends AbstractConnector {

    private SybaseConnector(SqlFormat format) {
        super(format);
    }

    public static SybaseConnector sybase() {
        return new SybaseConnector(SqlFormat.SYBASE);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        // Sybase uses the same builder class as SQL Server, with the Sybase format.
        return new t3.sqlnosql.f.MsSqlStatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        try {
            String databaseName = getSettings().getDatabaseName();
            Connection conn = this.openConnection("jdbc:jtds:sybase://" + h.getHost() + ":" + h.getPort()
                    + (Strings.isNullOrEmpty(databaseName) ? "" : "/" + databaseName), props);
            JdbcSession session = new MsSqlSession(getSettings(), conn, this::createStatementBuilder,
                    new DateValueConverter());
            return session.onClose(h::close);
        } catch (Exception e) {
            // Closes the handle that no session took over, then rethrows for open() to wrap.
            h.close();
            throw e;
        }
    }

}
