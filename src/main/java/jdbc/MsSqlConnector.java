/*
 * Opens SQL Server sessions through the sqlserver JDBC URL. The user and password from the
 * settings go into the driver properties, together with trustServerCertificate and the extra
 * properties. The database is named in the URL only when the settings give one. Sessions are
 * MsSqlSession with DateValueConverter, and the two factories differ only in the SQL format they
 * carry.
 */
package jdbc;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.util.Properties;

import t3.sqlnosql.SqlFormat;

/**
 * Connects to Microsoft SQL Server through Microsoft's JDBC driver.
 */
public class MsSqlConnector extends AbstractConnector {

    private MsSqlConnector(SqlFormat format) {
        super(format);
    }

    public static MsSqlConnector mssql() {
        return new MsSqlConnector(SqlFormat.MSSQL);
    }

    public static MsSqlConnector mssql2016() {
        return new MsSqlConnector(SqlFormat.MSSQL_2016);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        return new t3.sqlnosql.f.MsSqlStatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        // Set before the extra properties are added, so an extra property of the same name
        // replaces it.
        props.put("trustServerCertificate", "true");
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        try {
            String databaseName = getSettings().getDatabaseName();
            Connection conn = this.openConnection("jdbc:sqlserver://" + h.getHost() + ":" + h.getPort()
                    + (Strings.isNullOrEmpty(databaseName) ? "" : ";databaseName=" + databaseName), props);
            // Statement builders come from this connector, so they are MsSqlStatementBuilder for
            // the connector's format.
            JdbcSession session = new MsSqlSession(getSettings(), conn, this::createStatementBuilder,
                    new DateValueConverter());
            return session.onClose(h::close);
        } catch (Exception e) {
            // No session was made, so the handle is closed here before the error reaches open().
            h.close();
            throw e;
        }
    }

}
