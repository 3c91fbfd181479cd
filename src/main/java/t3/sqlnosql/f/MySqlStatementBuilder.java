package t3.sqlnosql.f;

import t3.sqlnosql.SqlFormat;

/**
 * Statements for MySQL; identifiers are quoted in backticks.
 */
public class MySqlStatementBuilder extends StatementBuilder {

    public MySqlStatementBuilder(SqlFormat format) {
        super(format, "`", "`");
    }

}
