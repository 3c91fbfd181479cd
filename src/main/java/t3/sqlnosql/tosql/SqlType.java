/*
 * Lists the column types a migration writes and maps each to its type name for a given SqlFormat,
 * checking Oracle first and falling back to a generic name when no dialect matches.
 */
package t3.sqlnosql.tosql;

import t3.sqlnosql.SqlFormat;

/**
 * The column types a migration to SQL writes, with their names in each SQL dialect.
 */
public enum SqlType {
    INT32, INT64, DOUBLE, DECIMAL, BOOLEAN, STRING, DATETIME;

    public String toSql(SqlFormat format) {
        boolean oracle = format.isOracle();
        switch (this) {
            case INT32: return oracle ? "NUMBER(10)" : format.isPostgres() ? "INTEGER" : "INT";
            case INT64: return oracle ? "NUMBER(19)" : "BIGINT";
            case DOUBLE: return oracle ? "BINARY_DOUBLE" : format.isMSSQL() ? "FLOAT" : format.isMySQL() ? "DOUBLE" : "DOUBLE PRECISION";
            case DECIMAL: return oracle ? "NUMBER" : "DECIMAL(38,10)";
            // E.g. BOOLEAN gives BIT for SQL Server and Sybase, SMALLINT for DB2, BOOLEAN
            // otherwise.
            case BOOLEAN: return oracle ? "NUMBER(1)" : format.isMSSQL() || format.isSybase() ? "BIT" : format.isDB2() ? "SMALLINT" : "BOOLEAN";
            case DATETIME: return format.isMySQL() ? "DATETIME(3)" : format.isMSSQL() ? "DATETIME2" : "TIMESTAMP";
            // STRING takes this branch: CLOB for Oracle and DB2, NVARCHAR(MAX) for SQL Server,
            // TEXT elsewhere.
            default: return oracle || format.isDB2() ? "CLOB" : format.isMSSQL() ? "NVARCHAR(MAX)" : "TEXT";
        }
    }
}
