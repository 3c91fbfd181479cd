/*
 * Holds a saved SQL connection's settings and opens a JdbcSession from them. openSession hands
 * these settings to the connection builder of the chosen format. rekey re-encrypts the password
 * along with the inherited item data when the program key changes, and getAddress and getDetails
 * build the host:port text shown for the connection.
 */
package t3.sqlnosql.b;

import java.util.Properties;

import app.sharing.ResourceType;
import app.utils.connman.ConnectionItem;
import app.utils.connman.ProductLicense;
import jdbc.JdbcSession;
import t3.sqlnosql.SqlFormat;
import t3.utils.crypto.EncryptionKey;

/**
 * The settings of a saved connection to an SQL database: its dialect, where it is, who signs in,
 * which database to use, and extra driver properties that win over the connector's own.
 */
public class ConnectionSettings extends ConnectionItem implements ProductLicense.SqlConnectable {

    /**
     * The role an Oracle user signs in with.
     */
    public enum Role {
        /**
         * NORMAL's role string is empty; the other roles give their lowercase name.
         */
        NORMAL(""), SYSDBA("sysdba"), SYSOPER("sysoper");

        private final String roleString;

        Role(String roleString) {
            this.roleString = roleString;
        }

        public String toRoleString() {
            return roleString;
        }
    }

    /**
     * New settings start as MySQL with the NORMAL role and an empty password.
     */
    private SqlFormat format = SqlFormat.MYSQL;
    private String host;
    private int port;
    private String username;
    /**
     * Starts as an empty Secret rather than null, so reveal and rekey work on fresh settings.
     */
    private Secret secret = new Secret("");
    private String databaseName;
    private String serviceName;
    private Role role = Role.NORMAL;
    /**
     * There is no setter; callers add driver properties to the object the getter returns.
     */
    private final Properties extraProperties = new Properties();

    public SqlFormat getFormat() {
        return format;
    }

    public void setFormat(SqlFormat format) {
        this.format = format;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret secret) {
        this.secret = secret;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Properties getExtraProperties() {
        return extraProperties;
    }

    @Override
    public JdbcSession openSession() throws Exception {
        return format.createConnectionBuilder().withSettings(this).open();
    }

    @Override
    public void rekey(EncryptionKey oldKey, EncryptionKey newKey) {
        // The inherited item data is re-keyed first, then the password, so both end up under
        // newKey.
        super.rekey(oldKey, newKey);
        secret.rekey(oldKey, newKey);
    }

    @Override
    public ResourceType getType2() {
        return ResourceType.SQL_CONNECTION;
    }

    @Override
    public String getAddress(boolean all) {
        // The flag is not used; e.g. host db1 and port 5432 give db1:5432.
        return host + ":" + port;
    }

    @Override
    public String getDetails() {
        // E.g. database sales on db1:5432 gives the format's display name followed by
        // db1:5432/sales; a null database leaves off the slash part.
        return format.getDisplayName() + " " + getAddress(false) + (databaseName == null ? "" : "/" + databaseName);
    }
}
