/*
 * A MySQL session that changes database with a USE statement and reports database names as its
 * schema names.
 */
package jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlException;
import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.f.StatementBuilder;

class MySqlSession extends JdbcSession {

    MySqlSession(ConnectionSettings settings, Connection jdbcHandle,
            Supplier<StatementBuilder> statementBuilderSupplier, ValueConverter valueConverter) {
        super(settings, jdbcHandle, statementBuilderSupplier, valueConverter);
    }

    @Override
    public void switchDatabase(String databaseName) throws SqlException {
        StatementBuilder builder = createStatementBuilder();
        // The name is quoted by a builder from the session's supplier, so a name with spaces or
        // keywords stays a single identifier.
        executeSql(() -> "USE " + builder.quoteIdentifier(databaseName) + ";");
    }

    @Override
    public List<String> listSchemaNames() {
        // In MySQL a database is a schema, so the schema list is the list of database names.
        return getDatabases().stream().map(d -> d.getName()).collect(Collectors.toList());
    }

}
