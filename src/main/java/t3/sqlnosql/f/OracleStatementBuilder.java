package t3.sqlnosql.f;

import t3.sqlnosql.SqlFormat;

/**
 * Statements for Oracle; identifiers are quoted in double quotes.
 */
public class OracleStatementBuilder extends StatementBuilder {

    public OracleStatementBuilder(SqlFormat format) {
        super(format);
    }

}
