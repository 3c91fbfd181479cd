package t3.sqlnosql.f;

import t3.sqlnosql.SqlFormat;

/**
 * Statements for PostgreSQL; identifiers are quoted in double quotes.
 */
public class PostgresStatementBuilder extends StatementBuilder {

    public PostgresStatementBuilder(SqlFormat format) {
        super(format);
    }

}
