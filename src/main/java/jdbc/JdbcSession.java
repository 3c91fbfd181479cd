/*
 * Wraps one JDBC connection for the connectors. Every JDBC failure is rethrown as an SqlException
 * with the same message. The metadata lookups list catalogs, schemas and tables. executeSql,
 * executeUpdate and query run statements; the two parameterised ones fill placeholders through
 * prepare(). Rows from query pass through the value converter. Subclasses supply listSchemaNames
 * and may override switchDatabase. Handlers registered with onClose run when close() is called,
 * after the connection is closed.
 */
package jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import t3.sqlnosql.ObjectName;
import t3.sqlnosql.SqlException;
import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.c.Column;
import t3.sqlnosql.c.ColumnValue;
import t3.sqlnosql.f.StatementBuilder;

/**
 * An open connection to an SQL database. Values read back pass through the session's value
 * converter, so temporal values arrive as Instants in UTC.
 */
public abstract class JdbcSession implements AutoCloseable {

    private final ConnectionSettings settings;
    private final Connection connection;
    private final Supplier<StatementBuilder> statementBuilderSupplier;
    private final ValueConverter valueConverter;
    /**
     * Filled by onClose and run in order of registration by close().
     */
    private final List<Runnable> closeHandlers = new ArrayList<>();

    protected JdbcSession(ConnectionSettings settings, Connection jdbcHandle,
            Supplier<StatementBuilder> statementBuilderSupplier, ValueConverter valueConverter) {
        this.settings = settings;
        this.connection = jdbcHandle;
        this.statementBuilderSupplier = statementBuilderSupplier;
        this.valueConverter = valueConverter;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    public StatementBuilder createStatementBuilder() {
        return statementBuilderSupplier.get();
    }

    /**
     * Runs the handler once the session is closed.
     */
    public JdbcSession onClose(Runnable handler) {
        // Returns this so a connector can register the handler and return the session in one
        // expression.
        closeHandlers.add(handler);
        return this;
    }

    public void switchDatabase(String databaseName) throws SqlException {
        try {
            // Switches by JDBC catalog; MsSqlSession overrides this with a USE statement.
            connection.setCatalog(databaseName);
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
    }

    public abstract List<String> listSchemaNames();

    public List<ObjectName> getDatabases() {
        List<ObjectName> databases = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getCatalogs()) {
            while (rs.next()) {
                // Only the catalog name is set; catalog and schema parts are null.
                databases.add(new ObjectName(null, null, rs.getString("TABLE_CAT")));
            }
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
        return databases;
    }

    public List<ObjectName> getSchemas() {
        List<ObjectName> schemas = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getSchemas()) {
            while (rs.next()) {
                // Each schema keeps the catalog it belongs to, which may be null if the driver
                // reports none.
                schemas.add(new ObjectName(rs.getString("TABLE_CATALOG"), null, rs.getString("TABLE_SCHEM")));
            }
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
        return schemas;
    }

    /**
     * The tables of the current database.
     */
    public List<String> getTableNames() {
        List<String> tables = new ArrayList<>();
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // Limited to the connection's current catalog and schema; "%" matches every name, and
            // only type TABLE is asked for, so views are left out.
            try (ResultSet rs = meta.getTables(connection.getCatalog(), connection.getSchema(), "%",
                    new String[] { "TABLE" })) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
        return tables;
    }

    public void executeSql(Supplier<String> sql) throws SqlException {
        try (Statement statement = connection.createStatement()) {
            // The supplier is only called here, inside the try, after the statement has been
            // created.
            statement.execute(sql.get());
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or DDL statement with the given parameters in place of its
     * question marks and answers the number of rows changed.
     */
    public int executeUpdate(String sql, Object... params) throws SqlException {
        // The statement is closed after the update whether it succeeds or fails.
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
    }

    /**
     * Runs a query with the given parameters and answers its rows, each keyed by column label in
     * column order.
     */
    public List<Map<String, Object>> query(String sql, Object... params) throws SqlException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Statement and result set are both closed by try-with-resources, the result set first.
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // JDBC columns count from 1, so the loop runs from 1 to the column count
                // inclusive.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    ColumnValue value = new ColumnValue(new Column(meta.getColumnLabel(i), meta.getColumnTypeName(i)),
                            rs.getObject(i));
                    // The converter's value is used if it returns one, else the driver's value;
                    // two columns with the same label share one key, and the later value replaces
                    // the earlier one at the first column's position.
                    row.put(value.getColumn().getName(), valueConverter.convert(value).orElse(value.getValue()));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        }
        return rows;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // The parameters are placed in order: params[0] fills the first question mark (index
            // 1), and so on.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    @Override
    public void close() throws SqlException {
        try {
            // The finally block runs the close handlers even when closing the connection fails;
            // the failure is still thrown after they run.
            connection.close();
        } catch (SQLException e) {
            throw new SqlException(e.getMessage(), e);
        } finally {
            // A handler that throws stops the handlers after it.
            closeHandlers.forEach(Runnable::run);
        }
    }

}
