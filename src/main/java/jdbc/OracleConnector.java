/*
 * Builds Oracle connectors for three SQL formats and opens sessions through the Oracle thin
 * driver. connect sets credentials, an optional logon role and format-specific driver options,
 * then opens a handle and connects to its host and port. The service name is appended only when it
 * is set. Sessions get a FractionalSecondConverter and close the handle when they close; if
 * connecting fails, the handle is closed and the error is rethrown.
 */
package jdbc;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import t3.sqlnosql.SqlFormat;

public class OracleConnector extends AbstractConnector {

    private OracleConnector(SqlFormat format) {
        super(format);
    }

    /**
     * Create a new connector to Oracle.
     * 
     * @return a new connector
     */
    public static OracleConnector oracle() {
        return new OracleConnector(SqlFormat.ORACLE);
    }

    /**
     * Create a new connector to Oracle 12c.
     * 
     * @return a new connector
     */
    public static OracleConnector oracle12c() {
        return new OracleConnector(SqlFormat.ORACLE_12C);
    }

    /**
     * Create a new connector to Oracle 12cR2 and greater.
     * 
     * @return a new connector
     */
    public static OracleConnector oracle12cR2() {
        return new OracleConnector(SqlFormat.ORACLE_12_2C_PLUS);
    }

    @Override
    public t3.sqlnosql.f.StatementBuilder createStatementBuilder() {
        return new t3.sqlnosql.f.OracleStatementBuilder(getFormat());
    }

    @Override
    protected JdbcSession connect() throws Exception {
        Properties props = new Properties();
        props.put("user", getSettings().getUsername());
        props.put("password", getSettings().getSecret().reveal());
        // A blank role string adds no internal_logon property, so a normal logon is used.
        String roleString = getSettings().getRole().toRoleString();
        if (!StringUtils.isBlank(roleString)) {
            props.put("internal_logon", roleString);
        }
        props.put("useFetchSizeWithLongColumn", "true");
        // Only the two 12c formats set oracle.net.disableOob; the plain ORACLE format leaves it
        // unset.
        if (format == SqlFormat.ORACLE_12C || format == SqlFormat.ORACLE_12_2C_PLUS) {
            props.put("oracle.net.disableOob", "true");
        }
        // Extra properties are added last, so they override the options above.
        props.putAll(getSettings().getExtraProperties());
        ConnectionHandle h = openHandle();
        try {
            // With host db, port 1521 and service ORCL, the URL is
            // "jdbc:oracle:thin:@//db:1521/ORCL". With no service name, it ends at ":1521".
            Connection conn = this.openConnection(
                    "jdbc:oracle:thin:@//" + h.getHost() + ":" + h.getPort()
                            + (Strings.isNullOrEmpty(getSettings().getServiceName()) ? ""
                                    : "/" + getSettings().getServiceName()),
                    props);
            // The session also receives this connector.
            JdbcSession session = new OracleSession(this, getSettings(), conn, this::createStatementBuilder,
                    new FractionalSecondConverter());
            return session.onClose(h::close);
        } catch (Exception e) {
            // The handle is closed before rethrowing, so a failed connect does not leave it open.
            h.close();
            throw e;
        }
    }

}
