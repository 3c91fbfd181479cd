package t3.sqlnosql.f;

import t3.sqlnosql.SqlFormat;

/**
 * Statements for SQL Server and Sybase; identifiers are quoted in square brackets.
 */
public class MsSqlStatementBuilder extends StatementBuilder {

    public MsSqlStatementBuilder(SqlFormat format) {
        super(format, "[", "]");
    }

}
