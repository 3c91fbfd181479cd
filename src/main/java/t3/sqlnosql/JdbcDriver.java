package t3.sqlnosql;

/**
 * The JDBC driver class of each SQL format. A driver is available when its class is on the class
 * path.
 */
public enum JdbcDriver {

    MYSQL_DRIVER("org.mariadb.jdbc.Driver"),
    MSSQL_DRIVER("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    ORACLE_DRIVER("oracle.jdbc.OracleDriver"),
    POSTGRE_DRIVER("org.postgresql.Driver"),
    SYBASE("net.sourceforge.jtds.jdbc.Driver"),
    DB2_DRIVER("com.ibm.db2.jcc.DB2Driver");

    private final String driverClass;

    JdbcDriver(String driverClass) {
        this.driverClass = driverClass;
    }

    public boolean checkAvailable() {
        try {
            Class.forName(driverClass);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

}
