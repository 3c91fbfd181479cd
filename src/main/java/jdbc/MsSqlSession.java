/*
 * Session used by both the SQL Server and Sybase connectors. It changes database by running a USE
 * statement instead of setting the JDBC catalog. It lists the schema names that getSchemas()
 * returns.
 */
package jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlException;
import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.f.StatementBuilder;

/**
 * A session to SQL Server or Sybase: USE switches the database, whose schemas it lists.
 */
class MsSqlSession extends JdbcSession {

    MsSqlSession(ConnectionSettings settings, Connection jdbcHandle,
            Supplier<StatementBuilder> statementBuilderSupplier, ValueConverter valueConverter) {
        super(settings, jdbcHandle, statementBuilderSupplier, valueConverter);
    }

    @Override
    public void switchDatabase(String databaseName) throws SqlException {
        StatementBuilder builder = createStatementBuilder();
        // The name is quoted by the session's own statement builder before being put into the USE
        // statement.
        executeSql(() -> "USE " + builder.quoteIdentifier(databaseName));
    }

    @Override
    public List<String> listSchemaNames() {
        // Only the schema names are kept; the catalogs of the schemas are dropped.
        return getSchemas().stream().map(s -> s.getName()).collect(Collectors.toList());
    }

}
