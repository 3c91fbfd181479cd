/*
 * An Oracle session that treats a database switch as a change of CURRENT_SCHEMA, then sets the
 * numeric separators, and lists schema names for the user.
 */
package jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.sqlnosql.SqlException;
import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.f.StatementBuilder;

class OracleSession extends JdbcSession {

    /**
     * The connector that created this session, set once in the constructor.
     */
    final OracleConnector connector;

    OracleSession(OracleConnector connector, ConnectionSettings settings, Connection jdbcHandle,
            Supplier<StatementBuilder> statementBuilderSupplier, ValueConverter valueConverter) {
        super(settings, jdbcHandle, statementBuilderSupplier, valueConverter);
        this.connector = connector;
    }

    @Override
    public void switchDatabase(String schemaName) throws SqlException {
        StatementBuilder builder = createStatementBuilder();
        // If this statement fails, the SqlException propagates and the NLS step is never tried.
        executeSql(() -> "ALTER SESSION SET CURRENT_SCHEMA = " + builder.quoteIdentifier(schemaName));
        try {
            // '.,' makes the dot the decimal separator and the comma the group separator. A
            // failure here is only logged, so the schema change still stands.
            executeSql(() -> "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = '.,'");
        } catch (SqlException e) {
            Logger.warn(e, "Could not set Oracle's NLS_NUMERIC_CHARACTERS");
        }
    }
    
    @Override
    public List<String> listSchemaNames() {
        return getSchemas().stream().map(s -> s.getName()).collect(Collectors.toList());
    }

}
