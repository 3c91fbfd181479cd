/*
 * Reads the columns and rows of one table through a JdbcSession. open switches the session to the
 * named database when one is given, then wraps the session with schema and table. readSchema asks
 * information_schema for column names and types in column order, and readRows selects all rows or
 * a limited number. The limit clause and the identifier quote are both chosen from the session
 * class's simple name.
 */
package t3.sqlnosql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jdbc.JdbcSession;

/**
 * Reads one table of an open SQL session: its columns and its rows.
 */
public final class JdbcSessions {

    /** A column of the table and its SQL type. */
    public record Column(String name, String type) {
    }

    private final JdbcSession session;
    private final String database;
    private final String schema;
    private final String table;

    private JdbcSessions(JdbcSession session, String database, String schema, String table) {
        this.session = session;
        this.database = database;
        this.schema = schema;
        this.table = table;
    }

    public static JdbcSessions open(JdbcSession session, String database, String schema, String table) {
        if (StringUtils.isNotBlank(database)) {
            session.switchDatabase(database);
        }
        return new JdbcSessions(session, database, schema, table);
    }

    public List<Column> readSchema() {
        List<Column> columns = new ArrayList<>();
        // A blank schema falls back to the database name, e.g. schema null and database shop
        // filter on table_schema = 'shop'.
        for (Map<String, Object> row : session.query("SELECT column_name, data_type FROM information_schema.columns "
                + "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position",
                StringUtils.defaultIfBlank(schema, database), table)) {
            // Values are taken by position, the first as the column name and the second as its
            // type.
            List<Object> values = new ArrayList<>(row.values());
            columns.add(new Column(String.valueOf(values.get(0)), String.valueOf(values.get(1))));
        }
        return columns;
    }

    /** The table's rows; a limit above zero reads only that many. */
    public List<Map<String, Object>> readRows(int limit) {
        String name = (StringUtils.isBlank(schema) ? "" : quote(schema) + ".") + quote(table);
        if (limit <= 0) {
            return session.query("SELECT * FROM " + name);
        }
        // MsSql sessions use TOP, Oracle and Db2 use FETCH FIRST, all others LIMIT; e.g. limit 10
        // on table t of a MySql session gives SELECT * FROM `t` LIMIT 10.
        String dialect = session.getClass().getSimpleName();
        if (dialect.startsWith("MsSql")) {
            return session.query("SELECT TOP " + limit + " * FROM " + name);
        }
        return session.query("SELECT * FROM " + name + (dialect.startsWith("Oracle") || dialect.startsWith("Db2")
                ? " FETCH FIRST " + limit + " ROWS ONLY" : " LIMIT " + limit));
    }

    private String quote(String name) {
        String quote = session.getClass().getSimpleName().startsWith("MySql") ? "`" : "\"";
        // A quote inside the name is doubled, so a"b becomes "a""b".
        return quote + name.replace(quote, quote + quote) + quote;
    }
}
