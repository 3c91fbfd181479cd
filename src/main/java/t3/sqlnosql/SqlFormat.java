/*
 * Catalogue of supported SQL dialects, each constant fixing a display name, a factory for its
 * connector, a set of feature flags, a JDBC driver descriptor and a default port. Callers pick a
 * constant, then use it to build connectors and statement builders, to test capabilities, or to
 * dispatch through a visitor; the static helpers filter the constants by flag or by driver
 * availability. Flags are positional, so the constructor order decides which boolean means what.
 */
package t3.sqlnosql;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import t3.common.license.License;
import jdbc.AbstractConnector;
import jdbc.Db2Connector;
import jdbc.MsSqlConnector;
import jdbc.MySqlConnector;
import jdbc.OracleConnector;
import jdbc.PostgresConnector;
import jdbc.SybaseConnector;
import t3.sqlnosql.f.StatementBuilder;
import t3.utils.AppInfo;
import t3.utils.DisplayableOption;
import t3.utils.Edition;

public enum SqlFormat implements DisplayableOption {

    /**
     * After the connector factory, the booleans are: JSON type, explicit cascade drop, implicit
     * cascade drop, migration to SQL, migration from SQL, SQL import, SQL export; then come the
     * driver and the default port. For MYSQL only the last four booleans are true.
     */
    MYSQL("MySQL Server", MySqlConnector::mysql, false, false, false, true, true, true, true, JdbcDriver.MYSQL_DRIVER, 3306),
    MYSQL_5_7("MySQL Server 5.7 (or higher)", MySqlConnector::mysql57,
            true, false, false, true, true, true, true, JdbcDriver.MYSQL_DRIVER, 3306),
    MSSQL("Microsoft SQL Server", MsSqlConnector::mssql, false, false, false, true, true, true, true, JdbcDriver.MSSQL_DRIVER, 1433),
    MSSQL_2016("Microsoft SQL Server 2016 (or higher)", MsSqlConnector::mssql2016,
            true, false, false, true, true, true, true, JdbcDriver.MSSQL_DRIVER, 1433),
    ORACLE("Oracle Database", OracleConnector::oracle,
            false, true, false, true, true, true, true, JdbcDriver.ORACLE_DRIVER, 1521),
    ORACLE_12C("Oracle Database 12c and 12.1c", OracleConnector::oracle12c,
            true, true, false, true, true, true, true, JdbcDriver.ORACLE_DRIVER, 1521),
    ORACLE_12_2C_PLUS("Oracle Database 12.2c (or higher)", OracleConnector::oracle12cR2,
            true, true, false, true, true, true, true, JdbcDriver.ORACLE_DRIVER, 1521),
    POSTGRE("PostgreSQL", PostgresConnector::postgres, false, true, false, true, true, true, true, JdbcDriver.POSTGRE_DRIVER, 5432),
    POSTGRE_9_2("PostgreSQL 9.2 (or higher)", PostgresConnector::postgres92,
            true, true, false, true, true, true, true, JdbcDriver.POSTGRE_DRIVER, 5432),
    /**
     * SYBASE has migration to SQL and SQL export off, so it is left out of
     * availableMigrationExportFormats() and availableExportFormats().
     */
    SYBASE("Sybase", SybaseConnector::sybase, false, false, false, false, true, true, false, JdbcDriver.SYBASE, 5000),
    /**
     * DB2 is the only constant with implicit cascade drop, and with import and export both off it
     * appears in neither the SQL import nor the SQL export list.
     */
    DB2("IBM DB2", Db2Connector::db2, false, false, true, true, true, false, false, JdbcDriver.DB2_DRIVER, 50000),
    ;

    private final String displayName;
    /**
     * Raw supplier; createConnectionBuilder casts its result, so each factory must return an
     * AbstractConnector.
     */
    private final Supplier sqlConnectionBuilderSupplier;
    /**
     * True only for MYSQL_5_7, MSSQL_2016, ORACLE_12C, ORACLE_12_2C_PLUS and POSTGRE_9_2.
     */
    private final boolean jsonTypeSupported;
    /**
     * Set for the three Oracle and two Postgres constants only.
     */
    private final boolean cascadeDropTableExplicitlySupported;
    private final boolean cascadeDropTableImplicitlySupported;
    private final boolean migrationToSql;
    private final boolean migrationFromSql;
    private final boolean sqlImport;
    private final boolean sqlExport;
    private final JdbcDriver driverInfo;
    /**
     * Versions of one family share it, e.g. 1521 for all three Oracle constants.
     */
    private final int defaultPort;

    private SqlFormat(String displayName, Supplier sqlConnectionBuilderSupplier, boolean jsonTypeSupported,
                      boolean cascadeDropTableExplicitlySupported, boolean cascadeDropTableImplicitlySupported,
                      boolean migrationToSql, boolean migrationFromSql, boolean sqlImport, boolean sqlExport,
                      JdbcDriver driverInfo, int defaultPort) {
        this.displayName = displayName;
        this.sqlConnectionBuilderSupplier = sqlConnectionBuilderSupplier;
        this.jsonTypeSupported = jsonTypeSupported;
        this.cascadeDropTableExplicitlySupported = cascadeDropTableExplicitlySupported;
        this.cascadeDropTableImplicitlySupported = cascadeDropTableImplicitlySupported;
        this.migrationToSql = migrationToSql;
        this.migrationFromSql = migrationFromSql;
        this.sqlImport = sqlImport;
        this.sqlExport = sqlExport;
        this.driverInfo = driverInfo;
        this.defaultPort = defaultPort;
    }

    public AbstractConnector createConnectionBuilder() {
        return (AbstractConnector) sqlConnectionBuilderSupplier.get();
    }

    /**
     * Calls the connector factory again on each use and asks that connector for its statement
     * builder.
     */
    public StatementBuilder createStatementBuilder() {
        return createConnectionBuilder().createStatementBuilder();
    }

    public boolean isJsonTypeSupported() {
        return jsonTypeSupported;
    }

    public boolean isCascadeDropTableExplicitlySupported() {
        return cascadeDropTableExplicitlySupported;
    }

    public boolean isCascadeDropTableImplicitlySupported() {
        return cascadeDropTableImplicitlySupported;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameWithLicenseRestriction() {
        License license = AppInfo.getLicense();
        // Checks run in order, so an Oracle, DB2 or Sybase format under a non-enterprise license
        // gets the enterprise suffix even if the license is ultimate. Any other format gets the
        // pro suffix only when the license is neither enterprise nor ultimate, so MYSQL under an
        // ultimate license shows its plain name.
        if ((isDB2() || isOracle() || isSybase()) && !license.isEnterprise()) {
            return displayName + " - Studio 3T " + Edition.ENTERPRISE.displayString();
        } else if (!license.isEnterprise() && !license.isUltimate()) {
            return displayName + " - Studio 3T " + Edition.PRO.displayString();
        } else {
            return displayName;
        }
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public JdbcDriver getDriverInfo() {
        return driverInfo;
    }

    public static List<SqlFormat> getJdbcSupportedFormats() {
        // Keeps declaration order and returns a read-only list; availability is decided by each
        // driver descriptor at call time.
        return Collections.unmodifiableList(Stream.of(SqlFormat.values()).
                filter(SqlFormat::checkDriverAvailable).collect(Collectors.toList()));
    }

    public boolean checkDriverAvailable() {
        return driverInfo.checkAvailable();
    }

    public static SqlFormat fromString(String text) {
        for (SqlFormat b : SqlFormat.values()) {
            // Matches the constant name ignoring case, so "oracle_12c" gives ORACLE_12C; an
            // unknown or null text falls through to MYSQL rather than failing.
            if (b.toString().equalsIgnoreCase(text)) {
                return b;
            }
        }
        return SqlFormat.MYSQL;
    }

    /**
     * Calls the visitor method for this constant and returns its result; the default branch throws
     * IllegalArgumentException for any constant given no case.
     */
    public Object visit(SqlFormatVisitor visitor) {
        switch (this) {
            case MSSQL:
                return visitor.visitMsSql();
            case MSSQL_2016:
                return visitor.visitMsSql2016();
            case MYSQL:
                return visitor.visitMySql();
            case MYSQL_5_7:
                return visitor.visitMySql57();
            case ORACLE:
                return visitor.visitOracle();
            case ORACLE_12C:
                return visitor.visitOracle12c();
            case ORACLE_12_2C_PLUS:
                return visitor.visitOracle12cR2();
            case POSTGRE:
                return visitor.visitPostgres();
            case POSTGRE_9_2:
                return visitor.visitPostgres92();
            case SYBASE:
                return visitor.visitSybase();
            case DB2:
                return visitor.visitDb2();
            default:
                throw new IllegalArgumentException("Unhandled SQL format.");
        }
    }

    /**
     * Family checks group version variants, e.g. true for ORACLE, ORACLE_12C and
     * ORACLE_12_2C_PLUS; the license display name relies on them.
     */
    public boolean isOracle() {
        return this == ORACLE || this == ORACLE_12C || this == ORACLE_12_2C_PLUS;
    }

    public boolean isMySQL() {
        return this == MYSQL || this == MYSQL_5_7;
    }

    public boolean isMSSQL() {
        return this == MSSQL || this == MSSQL_2016;
    }

    public boolean isSybase() {
        return this == SYBASE;
    }

    public boolean isPostgres() {
        return this == POSTGRE || this == POSTGRE_9_2;
    }

    public boolean isDB2() {
        return this == DB2;
    }

    public boolean supportsMigrationFromSql() {
        return migrationFromSql;
    }

    public boolean supportsMigrationToSql() {
        return migrationToSql;
    }

    public boolean supportsSqlExport() {
        return sqlExport;
    }

    public boolean supportsSqlImport() {
        return sqlImport;
    }

    /**
     * Each list helper filters values() by one flag and keeps declaration order: 9 constants
     * support SQL export, 10 migration to SQL, 10 SQL import and all 11 migration from SQL.
     */
    public static List<SqlFormat> availableExportFormats() {
        return Arrays.stream(values()).filter(SqlFormat::supportsSqlExport).collect(Collectors.toList());
    }

    public static List<SqlFormat> availableMigrationExportFormats() {
        return Arrays.stream(values()).filter(SqlFormat::supportsMigrationToSql).collect(Collectors.toList());
    }

    public static Collection<SqlFormat> availableSqlImportFormats() {
        return Arrays.stream(values()).filter(SqlFormat::supportsSqlImport).collect(Collectors.toList());
    }

    public static Collection<SqlFormat> availableMigrationImportFormats() {
        return Arrays.stream(values()).filter(SqlFormat::supportsMigrationFromSql).collect(Collectors.toList());
    }
}
