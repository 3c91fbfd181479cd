/*
 * A PostgreSQL session that lists schema names. It keeps the inherited database switching and only
 * adds a reference to the connector that opened it.
 */
package jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.f.StatementBuilder;

class PostgresSession extends JdbcSession {

    /**
     * Set once in the constructor from the connector that opened this session.
     */
    final PostgresConnector connector;

    PostgresSession(PostgresConnector connector, ConnectionSettings settings, Connection jdbcHandle,
            Supplier<StatementBuilder> statementBuilderSupplier, ValueConverter valueConverter) {
        super(settings, jdbcHandle, statementBuilderSupplier, valueConverter);
        this.connector = connector;
    }

    @Override
    public List<String> listSchemaNames() {
        // Schema names are listed rather than databases, because a PostgreSQL connection is bound
        // to one database.
        return getSchemas().stream().map(s -> s.getName()).collect(Collectors.toList());
    }

}
